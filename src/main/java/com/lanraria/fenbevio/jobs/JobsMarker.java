/*
 * Declares an empty final class with no fields or methods.
 */
package com.lanraria.fenbevio.jobs;

public final class JobsMarker {}

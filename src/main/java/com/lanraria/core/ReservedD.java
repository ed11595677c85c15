/*
 * Declares an empty final class with no members or behavior.
 */
package com.lanraria.core;

public final class ReservedD {
}

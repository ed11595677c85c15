/*
 * Declares an empty final class with no fields or methods.
 */
package com.lanraria.objectmodel.core;

public final class Placeholder{

}

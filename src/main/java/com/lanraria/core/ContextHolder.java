/*
 * Declares an empty type with no methods of its own.
 */
package com.lanraria.core;

public interface ContextHolder {
}

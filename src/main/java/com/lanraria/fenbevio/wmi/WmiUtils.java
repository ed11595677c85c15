/*
 * A final class with no members, so it offers nothing to call and cannot be subclassed.
 */
package com.lanraria.fenbevio.wmi;

public final class WmiUtils {
}

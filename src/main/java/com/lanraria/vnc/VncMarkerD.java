/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package com.lanraria.vnc;

public final class VncMarkerD {

}

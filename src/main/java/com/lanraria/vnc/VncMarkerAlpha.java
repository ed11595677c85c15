/*
 * Declares an empty final class with no fields, methods or state.
 */
package com.lanraria.vnc;

public final class VncMarkerAlpha {
}

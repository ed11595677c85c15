/*
 * Declares a final class that has no fields or methods of its own.
 */
package com.lanraria.fenbevio.performance;

public final class PerformanceConstants {
}

/*
 * Extreme Duration values built from the smallest and largest long millisecond counts.
 */
package com.lanraria.fenbevio.net;

import org.joda.time.Duration;

public class DurationConsts {
    public static final Duration MinValue = Duration.millis(Long.MIN_VALUE);
    public static final Duration MaxValue = Duration.millis(Long.MAX_VALUE);
}

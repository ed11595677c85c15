/*
 * An immutable value read from a counter at a given time.
 */
package com.lanraria.fenbevio.performance;

import org.joda.time.DateTime;

public class CounterSample {
    public final DateTime TimeStamp;
    public final float Value;

    public CounterSample(DateTime timeStamp, float value) {
        TimeStamp = timeStamp;
        Value = value;
    }
}

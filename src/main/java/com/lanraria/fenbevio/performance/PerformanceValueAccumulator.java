/*
 * Computes a time-weighted average of a value that changes at irregular moments. Each new value
 * credits the previous one for the seconds it was in force, under a private lock.
 */
package com.lanraria.fenbevio.performance;

import org.joda.time.DateTime;

public class PerformanceValueAccumulator {
    private float accValue = 0.0f;
    private float accTimeInSec = 0.0f;

    private float lastValue;
    private DateTime lastValueStamp;
    private final Object syncRoot = new Object();

    public PerformanceValueAccumulator(float lastValue) {
        this.lastValue = lastValue;
        this.lastValueStamp = new DateTime();
    }

    public void addValue(float newValue)
    {
        DateTime timeStamp = new DateTime();
        synchronized (syncRoot)
        {
            if (timeStamp.getMillis() > lastValueStamp.getMillis())
            {
                float elapsedSec = (timeStamp.getMillis() - lastValueStamp.getMillis()) / 1000.0f;
                accTimeInSec += elapsedSec;
                accValue += (elapsedSec * lastValue);
            }

            lastValue = newValue;
            lastValueStamp = timeStamp;
        }
    }

    public float getAvgValueAndRestart()
    {
        float avgValue;
        synchronized (syncRoot)
        {
            // Credits the current value up to now without changing it; the nested lock on syncRoot
            // is reentrant. Example: 10 held 2 s, then 20 held 3 s, gives (20 + 60) / 5 = 16.
            addValue(lastValue);

            if (accTimeInSec > 0)
                avgValue = accValue / accTimeInSec;
            else
                avgValue = 0;

            accValue = accTimeInSec = 0;
            return avgValue;
        }
    }

    public float getDurationInMin()
    {
        return accTimeInSec / 60;
    }
}

/*
 * Computes reconnect delays. NotFound, NotAuthorized and NotServiced get fixed waits; any other
 * reason grows the previous delay by a random step, capped at twenty minutes.
 */
package com.lanraria.fenbevio.net.security;

import java.util.Random;

import org.joda.time.Duration;

public class ReconnectPolicy implements IReconnectPolicy {
    private static final int MaxStepInSec = 120;
    private static final Duration DefaultConnectionInterval = Duration.standardMinutes(2);
    private static final Duration MaxConnecitonInterval = Duration.standardMinutes(20);

    private static final Random Rnd = new Random();

    @Override
    public Duration GetReconnectDelay(Duration previousInterval, ConnectingFailedReason reason)
    {
        switch(reason) {
            case NotFound:
            case NotAuthorized:
                return Duration.standardMinutes(60);
            case NotServiced:
                return Duration.standardMinutes(5);
            default:
                {
                    // nextInt(120) adds 0 to 119 seconds. When the previous interval is given as
                    // the Duration.ZERO constant, the step is added to two minutes, so the first
                    // retry waits between 2:00 and 3:59.
                    Duration interval = (previousInterval == Duration.ZERO ? DefaultConnectionInterval: previousInterval)
                            .plus(Duration.standardSeconds(Rnd.nextInt(MaxStepInSec)));

                    // Example: 19:30 plus 90 s gives 21:00, which is cut back to 20:00.
                    return interval.getMillis() > MaxConnecitonInterval.getMillis() ? MaxConnecitonInterval : interval;
                }
        }
    }
}

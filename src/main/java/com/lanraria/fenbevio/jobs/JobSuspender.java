package com.lanraria.fenbevio.jobs;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Holds back the next server request for a while, for example while the app restarts. A later
 * Suspend replaces the earlier end time.
 */
public class JobSuspender implements ISuspendNextJob {

    private volatile long suspendedUntilMillis;

    @Override
    public void Suspend(Duration duration) {
        suspendedUntilMillis = DateTime.now().getMillis() + duration.getMillis();
    }

    public boolean IsNextJobSuspended() {
        return DateTime.now().getMillis() < suspendedUntilMillis;
    }
}

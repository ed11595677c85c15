/*
 * Stores one idle timeout as a long, 0 until set, with no check on its range or sign.
 */
package com.lanraria.configuration.data;

public class ActivityTrackerConfig {
    private long idleTimeoutInSeconds;

    public long getIdleTimeoutInSeconds() {
        return this.idleTimeoutInSeconds;
    }

    public void setIdleTimeoutInSeconds(long value) {
        this.idleTimeoutInSeconds = value;
    }
}

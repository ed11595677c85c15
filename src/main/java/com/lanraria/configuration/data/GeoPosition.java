/*
 * Holds position settings: a logging flag, an update interval as a long, and a flag for updating
 * the last position.
 */
package com.lanraria.configuration.data;

public class GeoPosition {
    private boolean enableLogging;
    /**
     * Stored as given with no range check; it reads 0 until set, and zero or negative values are
     * kept unchanged.
     */
    private long updateIntervalInSeconds;
    private boolean updateLastPosition;

    public boolean getEnableLogging() {
        return this.enableLogging;
    }

    public long getUpdateIntervalInSeconds() {
        return this.updateIntervalInSeconds;
    }

    public boolean getUpdateLastPosition() {
        return this.updateLastPosition;
    }

    public void setEnableLogging(boolean value) {
        this.enableLogging = value;
    }

    public void setUpdateIntervalInSeconds(long value) {
        this.updateIntervalInSeconds = value;
    }

    public void setUpdateLastPosition(boolean value) {
        this.updateLastPosition = value;
    }
}

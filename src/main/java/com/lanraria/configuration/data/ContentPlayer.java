/*
 * Holds a log level and a zoom factor for the content player; the level is null and the zoom 0.0
 * until set.
 */
package com.lanraria.configuration.data;

public class ContentPlayer {
    private LogLevel logLevel;
    private double zoomFactor;

    public LogLevel getLogLevel() {
        return this.logLevel;
    }

    public double getZoomFactor() {
        return this.zoomFactor;
    }

    public void setLogLevel(LogLevel value) {
        this.logLevel = value;
    }

    public void setZoomFactor(double value) {
        this.zoomFactor = value;
    }
}

/*
 * Pairs a logger name with a numeric level; unlike LogLevel, the level is a long that defaults to
 * 0 when never set.
 */
package com.lanraria.configuration.data;

@SuppressWarnings("unused")
public class LogLevelOverride {
    private long level;
    private String logger;

    public long getLevel() { return level; }
    public String getLogger() { return logger; }

    public void setLevel(long value) { this.level = value; }
    public void setLogger(String value) { this.logger = value; }
}

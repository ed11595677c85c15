/*
 * Groups logging settings: a default numeric level, per-logger overrides, a location, and limits
 * on file count, size and age.
 */
package com.lanraria.configuration.data;

import java.util.List;

@SuppressWarnings("unused")
public class LoggingConfig {
    private long fileCount;
    private long level;
    private List<LogLevelOverride> levelOverrides;
    private String location;
    /**
     * Boxed so an unset maximum age stays null, whereas the primitive limits default to 0.
     */
    private Long maxAgeInDays;
    private long maxSize;

    public long getFileCount() { return fileCount; }
    public long getLevel() { return level; }
    public List<LogLevelOverride> getLevelOverrides() { return levelOverrides; }
    public String getLocation() { return location; }
    public Long getMaxAgeInDays() { return maxAgeInDays; }
    public long getMaxSize() { return maxSize; }

    public void setFileCount(long value) { this.fileCount = value; }
    public void setLevel(long value) { this.level = value; }
    /**
     * Stores the caller's list itself, so later changes to that list show through
     * getLevelOverrides.
     */
    public void setLevelOverrides(List<LogLevelOverride> value) { this.levelOverrides = value; }
    public void setLocation(String value) { this.location = value; }
    public void setMaxAgeInDays(Long value) { this.maxAgeInDays = value; }
    public void setMaxSize(long value) { this.maxSize = value; }
}

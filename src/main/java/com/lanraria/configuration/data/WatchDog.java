/*
 * Watchdog settings: three flags allowing particular packages, a status-bar collapse flag, a WLAN
 * flag, grace periods, a ping interval, a maximum pong age and memory thresholds. All are stored
 * unchanged, with no units, ranges or relations enforced, so consistency between settings is up to
 * the caller.
 */
package com.lanraria.configuration.data;

public class WatchDog {
    private boolean allowAndroidPackage;
    private boolean allowAndroidProcessMediaPackage;
    private boolean allowComAndroidSystemUiPackage;
    /**
     * Numeric fields are plain longs that default to 0 if never set, and no setter rejects
     * negative values.
     */
    private long applicationGracePeriod;
    private boolean collapseStatusBar;
    private long connectionGracePeriod;
    private boolean enableWlan;
    private long maxLastPongAge;
    /**
     * Absolute and relative thresholds are independent fields; nothing here checks one against the
     * other.
     */
    private long memoryThresholdAbsolute;
    private long memoryThresholdRelative;
    /**
     * No link between pingInterval and maxLastPongAge is enforced here; any required ordering
     * between the two must be kept by the caller.
     */
    private long pingInterval;

    public boolean getAllowAndroidPackage() { return allowAndroidPackage; }
    public void setAllowAndroidPackage(boolean value) { this.allowAndroidPackage = value; }

    public boolean getAllowAndroidProcessMediaPackage() { return allowAndroidProcessMediaPackage; }
    public void setAllowAndroidProcessMediaPackage(boolean value) { this.allowAndroidProcessMediaPackage = value; }

    public boolean getAllowComAndroidSystemUiPackage() { return allowComAndroidSystemUiPackage; }
    public void setAllowComAndroidSystemUiPackage(boolean value) { this.allowComAndroidSystemUiPackage = value; }

    public long getApplicationGracePeriod() { return applicationGracePeriod; }
    public void setApplicationGracePeriod(long value) { this.applicationGracePeriod = value; }

    public boolean getCollapseStatusBar() { return collapseStatusBar; }
    public void setCollapseStatusBar(boolean value) { this.collapseStatusBar = value; }

    public long getConnectionGracePeriod() { return connectionGracePeriod; }
    public void setConnectionGracePeriod(long value) { this.connectionGracePeriod = value; }

    public boolean getEnableWlan() { return enableWlan; }
    public void setEnableWlan(boolean value) { this.enableWlan = value; }

    public long getMaxLastPongAge() { return maxLastPongAge; }
    public void setMaxLastPongAge(long value) { this.maxLastPongAge = value; }

    public long getMemoryThresholdAbsolute() { return memoryThresholdAbsolute; }
    public void setMemoryThresholdAbsolute(long value) { this.memoryThresholdAbsolute = value; }

    public long getMemoryThresholdRelative() { return memoryThresholdRelative; }
    public void setMemoryThresholdRelative(long value) { this.memoryThresholdRelative = value; }

    public long getPingInterval() { return pingInterval; }
    public void setPingInterval(long value) { this.pingInterval = value; }
}

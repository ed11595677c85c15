/*
 * Mutable holder for device-wide settings: audio, browser, screen, logging, maintenance tasks,
 * watchdog and daily reboot, sleep, wakeup and restart scheduling. Each field has a getter and
 * setter pair that stores and returns the value as given, with no validation, defaults or
 * cross-field checks. Any rule linking a flag to its time value, or one setting to another, must
 * be kept by whoever fills or reads the object. Boolean getters use the get prefix rather than is.
 */
package com.lanraria.configuration.data;

import java.util.List;

public class SystemClass {
    /**
     * Nested settings objects such as this one stay null until their setter is called, so readers
     * must check before dereferencing them.
     */
    private Audio audio;
    private Browser browser;
    private boolean dailyReboot;
    /**
     * Time values are raw longs with no unit conversion or range check, and nothing here links
     * them to their flags, so a time set while its flag is false is kept unchanged.
     */
    private long dailyRebootTime;
    private boolean dailySleep;
    private long dailySleepTime;
    private long dailyWakeupTime;
    private boolean dim;
    /**
     * Typed as Object, so it accepts any value including null, and callers must inspect or cast
     * what the getter returns; unlike the primitive flags, it has no false default.
     */
    private Object dimOnlyOnSleep;
    private boolean forceSoftwareRendering;
    private boolean keepScreenOn;
    private LoggingConfig logging;
    private boolean nfc;
    /**
     * Boxed Boolean, so an unset null can be told apart from false; unboxing a null result into a
     * boolean throws NullPointerException.
     */
    private Boolean onlyDimOnSleep;
    private Orientation orientation;
    /**
     * The getter returns the stored list itself and the setter keeps the caller's reference, so
     * changes made through either side show up in this object.
     */
    private List<MaintenanceTaskConfig> scheduledMaintenanceTasks;
    /**
     * Stored with no range check, and the field defaults to 0 if never set.
     */
    private long screenBrightness;
    private BrightnessMode screenBrightnessMode;
    private long screenOffTimeout;
    private boolean setupWifi;
    private boolean lanraRiaRestart;
    private long lanraRiaRestartTime;
    private boolean sleepOnBattery;
    private boolean syncTime;
    private WatchDog watchDog;

    public Audio getAudio() { return audio; }
    public void setAudio(Audio value) { this.audio = value; }

    public Browser getBrowser() { return browser; }
    public void setBrowser(Browser value) { this.browser = value; }

    public boolean getDailyReboot() { return dailyReboot; }
    public void setDailyReboot(boolean value) { this.dailyReboot = value; }

    public long getDailyRebootTime() { return dailyRebootTime; }
    public void setDailyRebootTime(long value) { this.dailyRebootTime = value; }

    public boolean getDailySleep() { return dailySleep; }
    public void setDailySleep(boolean value) { this.dailySleep = value; }

    public long getDailySleepTime() { return dailySleepTime; }
    public void setDailySleepTime(long value) { this.dailySleepTime = value; }

    public long getDailyWakeupTime() { return dailyWakeupTime; }
    public void setDailyWakeupTime(long value) { this.dailyWakeupTime = value; }

    public boolean getDim() { return dim; }
    public void setDim(boolean value) { this.dim = value; }

    public Object getDimOnlyOnSleep() { return dimOnlyOnSleep; }
    public void setDimOnlyOnSleep(Object value) { this.dimOnlyOnSleep = value; }

    public boolean getForceSoftwareRendering() { return forceSoftwareRendering; }
    public void setForceSoftwareRendering(boolean value) { this.forceSoftwareRendering = value; }

    public boolean getKeepScreenOn() { return keepScreenOn; }
    public void setKeepScreenOn(boolean value) { this.keepScreenOn = value; }

    public LoggingConfig getLogging() { return logging; }
    public void setLogging(LoggingConfig value) { this.logging = value; }

    public boolean getNfc() { return nfc; }
    public void setNfc(boolean value) { this.nfc = value; }

    public Boolean getOnlyDimOnSleep() { return onlyDimOnSleep; }
    public void setOnlyDimOnSleep(Boolean value) { this.onlyDimOnSleep = value; }

    public Orientation getOrientation() { return orientation; }
    public void setOrientation(Orientation value) { this.orientation = value; }

    public List<MaintenanceTaskConfig> getScheduledMaintenanceTasks() { return scheduledMaintenanceTasks; }
    public void setScheduledMaintenanceTasks(List<MaintenanceTaskConfig> value) { this.scheduledMaintenanceTasks = value; }

    public long getScreenBrightness() { return screenBrightness; }
    public void setScreenBrightness(long value) { this.screenBrightness = value; }

    public BrightnessMode getScreenBrightnessMode() { return screenBrightnessMode; }
    public void setScreenBrightnessMode(BrightnessMode value) { this.screenBrightnessMode = value; }

    public long getScreenOffTimeout() { return screenOffTimeout; }
    public void setScreenOffTimeout(long value) { this.screenOffTimeout = value; }

    public boolean getSetupWifi() { return setupWifi; }
    public void setSetupWifi(boolean value) { this.setupWifi = value; }

    public boolean getLanraRiaRestart() { return lanraRiaRestart; }
    public void setLanraRiaRestart(boolean value) { this.lanraRiaRestart = value; }

    public long getLanraRiaRestartTime() { return lanraRiaRestartTime; }
    public void setLanraRiaRestartTime(long value) { this.lanraRiaRestartTime = value; }

    public boolean getSleepOnBattery() { return sleepOnBattery; }
    public void setSleepOnBattery(boolean value) { this.sleepOnBattery = value; }

    public boolean getSyncTime() { return syncTime; }
    public void setSyncTime(boolean value) { this.syncTime = value; }

    public WatchDog getWatchDog() { return watchDog; }
    public void setWatchDog(WatchDog value) { this.watchDog = value; }
}

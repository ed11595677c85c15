/*
 * Describes one scheduled maintenance task: an action, a day selector and a time of day given as
 * hour and minute, plus optional brightness, brightness mode and volume values.
 */
package com.lanraria.configuration.data;

@SuppressWarnings("unused")
public class MaintenanceTaskConfig {
    private MaintenanceTaskActionType action;
    /**
     * Brightness and volume are boxed Doubles, so they stay null when not given, while hour and
     * minute default to 0.
     */
    private Double brightness;
    private BrightnessMode brightnessMode;
    private MaintenanceTaskDay day;
    /**
     * No range check is made here, so any long is stored as given.
     */
    private long hour;
    private long minute;
    private Double volume;

    public MaintenanceTaskActionType getAction() { return action; }
    public Double getBrightness() { return brightness; }
    public BrightnessMode getBrightnessMode() { return brightnessMode; }
    public MaintenanceTaskDay getDay() { return day; }
    public long getHour() { return hour; }
    public long getMinute() { return minute; }
    public Double getVolume() { return volume; }

    public void setAction(MaintenanceTaskActionType action) { this.action = action; }
    public void setBrightness(Double brightness) { this.brightness = brightness; }
    public void setBrightnessMode(BrightnessMode brightnessMode) { this.brightnessMode = brightnessMode; }
    public void setDay(MaintenanceTaskDay day) { this.day = day; }
    public void setHour(long hour) { this.hour = hour; }
    public void setMinute(long minute) { this.minute = minute; }
    public void setVolume(Double volume) { this.volume = volume; }
}

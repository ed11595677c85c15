/*
 * Interface settings grouping language, a scaling factor, a device-default scaling flag and a
 * theme, each stored unchanged.
 */
package com.lanraria.configuration.data;

public class UI {
    private Language language;
    /**
     * Defaults to 0.0 if never set, and nothing here ties it to scalingBasedOnDeviceDefault.
     */
    private double scaling;
    private boolean scalingBasedOnDeviceDefault;
    private ThemeConfig theme;

    public Language getLanguage() { return language; }
    public void setLanguage(Language value) { this.language = value; }

    public double getScaling() { return scaling; }
    public void setScaling(double value) { this.scaling = value; }

    public boolean getScalingBasedOnDeviceDefault() { return scalingBasedOnDeviceDefault; }
    public void setScalingBasedOnDeviceDefault(boolean value) { this.scalingBasedOnDeviceDefault = value; }

    public ThemeConfig getTheme() { return theme; }
    public void setTheme(ThemeConfig value) { this.theme = value; }
}

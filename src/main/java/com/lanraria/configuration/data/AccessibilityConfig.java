/*
 * Holds the two accessibility sections, menu and screen reader, in paired getters and setters;
 * each field is null until its setter runs, and each getter returns the stored object itself.
 */
package com.lanraria.configuration.data;

public class AccessibilityConfig {
    private AccessibilityMenuConfig accessibilityMenu;
    private ScreenReaderConfig screenReader;

    public AccessibilityMenuConfig getAccessibilityMenu() {
        return this.accessibilityMenu;
    }

    public ScreenReaderConfig getScreenReader() {
        return this.screenReader;
    }

    public void setAccessibilityMenu(AccessibilityMenuConfig value) {
        this.accessibilityMenu = value;
    }

    public void setScreenReader(ScreenReaderConfig value) {
        this.screenReader = value;
    }
}

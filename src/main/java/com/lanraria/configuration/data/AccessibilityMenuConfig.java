/*
 * Groups the accessibility menu's settings: two flags, a position and an offset, and three nested
 * submenu sections. Each getter hands back exactly what its setter last stored, with no checks and
 * no defaults beyond Java's own.
 */
package com.lanraria.configuration.data;

public class AccessibilityMenuConfig {
    private AccessibilityColorFilterMenuConfig colorFilterMenu;
    /**
     * Primitive flags read false until set, unlike the object fields here, which read null.
     */
    private boolean displayWhenIdle;
    private boolean enabled;
    private AccessibilityMagnifierMenuConfig magnifierMenu;
    /**
     * Offset and position are stored separately; nothing here ties the offset to a chosen position
     * or checks its values.
     */
    private Unit2D offset;
    private VirtualKeyboardFloatingPosition position;
    private AccessibilityScreenReaderMenuConfig screenReaderMenu;

    public AccessibilityColorFilterMenuConfig getColorFilterMenu() {
        return this.colorFilterMenu;
    }

    public boolean getDisplayWhenIdle() {
        return this.displayWhenIdle;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public AccessibilityMagnifierMenuConfig getMagnifierMenu() {
        return this.magnifierMenu;
    }

    public Unit2D getOffset() {
        return this.offset;
    }

    public VirtualKeyboardFloatingPosition getPosition() {
        return this.position;
    }

    public AccessibilityScreenReaderMenuConfig getScreenReaderMenu() {
        return this.screenReaderMenu;
    }

    public void setColorFilterMenu(AccessibilityColorFilterMenuConfig value) {
        this.colorFilterMenu = value;
    }

    public void setDisplayWhenIdle(boolean value) {
        this.displayWhenIdle = value;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public void setMagnifierMenu(AccessibilityMagnifierMenuConfig value) {
        this.magnifierMenu = value;
    }

    /**
     * Stores the reference as given, so later changes to that Unit2D object show through
     * getOffset.
     */
    public void setOffset(Unit2D value) {
        this.offset = value;
    }

    public void setPosition(VirtualKeyboardFloatingPosition value) {
        this.position = value;
    }

    public void setScreenReaderMenu(AccessibilityScreenReaderMenuConfig value) {
        this.screenReaderMenu = value;
    }
}

/*
 * Collects debug settings: an emergency mode, logging flags, a memory limit and a web debugging
 * switch, stored as plain fields.
 */
package com.lanraria.configuration.data;

public class Debug {
    /**
     * Null until set; the enum's forValue and toValue give its text form.
     */
    private EmergencyMode emergencyMode;
    private boolean logMemoryUsage;
    private boolean logWebViewConsoleMessages;
    /**
     * A long with no unit or range check here; it reads 0 until set, and any value, negative
     * included, is kept.
     */
    private long totalPssLimit;
    private boolean webDebugging;

    public EmergencyMode getEmergencyMode() {
        return this.emergencyMode;
    }

    public boolean getLogMemoryUsage() {
        return this.logMemoryUsage;
    }

    public boolean getLogWebViewConsoleMessages() {
        return this.logWebViewConsoleMessages;
    }

    public long getTotalPssLimit() {
        return this.totalPssLimit;
    }

    public boolean getWebDebugging() {
        return this.webDebugging;
    }

    public void setEmergencyMode(EmergencyMode value) {
        this.emergencyMode = value;
    }

    public void setLogMemoryUsage(boolean value) {
        this.logMemoryUsage = value;
    }

    public void setLogWebViewConsoleMessages(boolean value) {
        this.logWebViewConsoleMessages = value;
    }

    public void setTotalPssLimit(long value) {
        this.totalPssLimit = value;
    }

    public void setWebDebugging(boolean value) {
        this.webDebugging = value;
    }
}

package com.lanraria.configuration.data;

/**
 * enabled defaults to false, so printing stays off unless set.
 */
public class Printing {
    private boolean enabled;

    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean value) { this.enabled = value; }
}

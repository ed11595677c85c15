/*
 * Holds a hardware editing section: an on/off flag, a package name, a list of allowed app names
 * and a free-form options map.
 */
package com.lanraria.configuration.data;

import java.util.List;
import java.util.Map;

public class EditHardwareConfiguration {
    private List<String> allowedApps;
    private boolean enabled;
    /**
     * Values are typed Object, so the map can hold mixed types; both the map and the list are
     * stored and returned by reference.
     */
    private Map<String, Object> options;
    private String packageName;

    public List<String> getAllowedApps() {
        return this.allowedApps;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public Map<String, Object> getOptions() {
        return this.options;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setAllowedApps(List<String> value) {
        this.allowedApps = value;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public void setOptions(Map<String, Object> value) {
        this.options = value;
    }

    public void setPackageName(String value) {
        this.packageName = value;
    }
}

/*
 * Top-level client settings: a hardware edit section, a list of input device registrations and a
 * version string.
 */
package com.lanraria.configuration.data;

import java.util.List;

public class ClientSettings {
    private EditHardwareConfiguration editHardwareConfiguration;
    private List<DeviceRegistrationConfig> inputDevices;
    private String version;

    public EditHardwareConfiguration getEditHardwareConfiguration() {
        return this.editHardwareConfiguration;
    }

    public List<DeviceRegistrationConfig> getInputDevices() {
        return this.inputDevices;
    }

    public String getVersion() {
        return this.version;
    }

    public void setEditHardwareConfiguration(EditHardwareConfiguration value) {
        this.editHardwareConfiguration = value;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through
     * getInputDevices; null is accepted.
     */
    public void setInputDevices(List<DeviceRegistrationConfig> value) {
        this.inputDevices = value;
    }

    public void setVersion(String value) {
        this.version = value;
    }
}

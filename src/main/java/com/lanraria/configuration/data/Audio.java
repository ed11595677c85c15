/*
 * Holds an audio on/off flag and a volume as a double, with no range check on the volume, so
 * values outside 0 to 100 are kept as given.
 */
package com.lanraria.configuration.data;

public class Audio {
    private boolean enabled;
    private double volumePercentage;

    public boolean getEnabled() {
        return this.enabled;
    }

    public double getVolumePercentage() {
        return this.volumePercentage;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public void setVolumePercentage(double value) {
        this.volumePercentage = value;
    }
}

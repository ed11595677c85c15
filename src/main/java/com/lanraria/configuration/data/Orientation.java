/*
 * Converts screen orientation constants to and from PascalCase text such as "ReverseLandscape",
 * with forValue undoing toValue.
 */
package com.lanraria.configuration.data;

import java.io.IOException;

public enum Orientation {
    LANDSCAPE, PORTRAIT, REVERSE_LANDSCAPE, REVERSE_PORTRAIT, SENSOR, UNSPECIFIED;

    /**
     * Each constant returns a distinct string, so forValue(x.toValue()) gives back x for all six.
     * The trailing null is reached only by a constant added without a case.
     */
    public String toValue() {
        switch (this) {
            case LANDSCAPE: return "Landscape";
            case PORTRAIT: return "Portrait";
            case REVERSE_LANDSCAPE: return "ReverseLandscape";
            case REVERSE_PORTRAIT: return "ReversePortrait";
            case SENSOR: return "Sensor";
            case UNSPECIFIED: return "Unspecified";
        }
        return null;
    }

    public static Orientation forValue(String value) throws IOException {
        if (value.equals("Landscape")) return LANDSCAPE;
        if (value.equals("Portrait")) return PORTRAIT;
        if (value.equals("ReverseLandscape")) return REVERSE_LANDSCAPE;
        if (value.equals("ReversePortrait")) return REVERSE_PORTRAIT;
        if (value.equals("Sensor")) return SENSOR;
        if (value.equals("Unspecified")) return UNSPECIFIED;
        throw new IOException("Cannot deserialize Orientation");
    }
}

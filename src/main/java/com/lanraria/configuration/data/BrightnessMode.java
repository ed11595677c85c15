/*
 * Maps the two brightness modes to and from their exact text forms.
 */
package com.lanraria.configuration.data;

import java.io.IOException;

public enum BrightnessMode {
    AUTOMATIC,
    MANUAL;

    public static BrightnessMode forValue(String value) throws IOException {
        // Matching is exact and case-sensitive: any other text, "manual" included, throws
        // IOException, and a null value throws NullPointerException.
        if (value.equals("Automatic")) {
            return AUTOMATIC;
        } else if (value.equals("Manual")) {
            return MANUAL;
        }
        throw new IOException("Cannot deserialize BrightnessMode");
    }

    public String toValue() {
        switch (this) {
            case AUTOMATIC: return "Automatic";
            case MANUAL: return "Manual";
        }
        return null;
    }
}

package com.lanraria.configuration.data;

import java.io.IOException;

/**
 * Maps each unit mode to a fixed string and back; forValue matches exactly and case-sensitively,
 * throwing IOException for anything else.
 */
public enum UnitMode {
    PERCENTAGE,
    PIXEL;

    public String toValue() {
        switch (this) {
            case PERCENTAGE: return "Percentage";
            case PIXEL: return "Pixel";
        }
        // Reached only if a constant is added without a matching case.
        return null;
    }

    public static UnitMode forValue(String value) throws IOException {
        if (value.equals("Percentage")) return PERCENTAGE;
        if (value.equals("Pixel")) return PIXEL;
        throw new IOException("Cannot deserialize UnitMode");
    }
}

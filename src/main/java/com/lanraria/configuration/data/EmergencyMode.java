/*
 * Maps the three emergency modes to and from their exact camel-case text, so forValue(m.toValue())
 * returns m for each constant.
 */
package com.lanraria.configuration.data;

import java.io.IOException;

public enum EmergencyMode {
    NONE,
    TOO_MANY_RESTARTS,
    UNABLE_TO_LOAD_CONFIG;

    public static EmergencyMode forValue(String value) throws IOException {
        // Comparison is exact and case-sensitive; unmatched text throws IOException, and null
        // throws NullPointerException.
        if (value.equals("None")) {
            return NONE;
        } else if (value.equals("TooManyRestarts")) {
            return TOO_MANY_RESTARTS;
        } else if (value.equals("UnableToLoadConfig")) {
            return UNABLE_TO_LOAD_CONFIG;
        }
        throw new IOException("Cannot deserialize EmergencyMode");
    }

    public String toValue() {
        // The switch covers all three constants, so the trailing return null is reached only if a
        // constant is added without a case.
        switch (this) {
            case NONE: return "None";
            case TOO_MANY_RESTARTS: return "TooManyRestarts";
            case UNABLE_TO_LOAD_CONFIG: return "UnableToLoadConfig";
        }
        return null;
    }
}

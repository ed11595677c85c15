/*
 * Converts modification kinds to and from text; forValue and toValue are inverses, and matching is
 * exact.
 */
package com.lanraria.configuration.data;

import java.io.IOException;

public enum ModificationType {
    APPEND_SITE_KIOSK, CUSTOM, DEFAULT;

    public static ModificationType forValue(String value) throws IOException {
        // The text for APPEND_SITE_KIOSK is "AppendLanraRia", which is not derived from the
        // constant name, so both methods must change together.
        if (value.equals("AppendLanraRia")) return APPEND_SITE_KIOSK;
        if (value.equals("Custom")) return CUSTOM;
        if (value.equals("Default")) return DEFAULT;
        throw new IOException("Cannot deserialize ModificationType");
    }
    public String toValue() {
        switch (this) {
            case APPEND_SITE_KIOSK: return "AppendLanraRia";
            case CUSTOM:            return "Custom";
            case DEFAULT:           return "Default";
        }
        return null;
    }
}

/*
 * Maps the two behaviors, DENY and GRANT, to and from their exact capitalized text.
 */
package com.lanraria.configuration.data;

import java.io.IOException;

public enum DefaultBehavior {
    DENY,
    GRANT;

    public static DefaultBehavior forValue(String value) throws IOException {
        // Only "Deny" and "Grant" match; any other text throws IOException, and null throws
        // NullPointerException.
        if (value.equals("Deny")) {
            return DENY;
        } else if (value.equals("Grant")) {
            return GRANT;
        }
        throw new IOException("Cannot deserialize DefaultBehavior");
    }

    public String toValue() {
        switch (this) {
            case DENY: return "Deny";
            case GRANT: return "Grant";
        }
        return null;
    }
}

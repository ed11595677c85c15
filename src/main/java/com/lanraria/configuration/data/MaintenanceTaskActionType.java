/*
 * Names the actions a maintenance task can take and converts them to and from PascalCase text such
 * as "SetBrightness", with forValue as the inverse of toValue.
 */
package com.lanraria.configuration.data;

import java.io.IOException;

public enum MaintenanceTaskActionType {
    DISPLAYS_OFF, DISPLAYS_ON, RESTART, SET_BRIGHTNESS, SET_VOLUME, SHUTDOWN, SLEEP, WAKE_UP;

    public String toValue() {switch (this) {
        case DISPLAYS_OFF: return "DisplaysOff";
        case DISPLAYS_ON: return "DisplaysOn";
        case RESTART: return "Restart";
        case SET_BRIGHTNESS: return "SetBrightness";
        case SET_VOLUME: return "SetVolume";
        case SHUTDOWN: return "Shutdown";
        case SLEEP: return "Sleep";
        case WAKE_UP: return "WakeUp";
    }
    return null;
    }

    /**
     * Checks run in declaration order and stop at the first exact, case-sensitive match.
     * "setVolume" or "Set Volume" falls through to the IOException, and null throws
     * NullPointerException.
     */
    public static MaintenanceTaskActionType forValue(String value) throws IOException {
        if (value.equals("DisplaysOff")) return DISPLAYS_OFF;
        if (value.equals("DisplaysOn")) return DISPLAYS_ON;
        if (value.equals("Restart")) return RESTART;
        if (value.equals("SetBrightness")) return SET_BRIGHTNESS;
        if (value.equals("SetVolume")) return SET_VOLUME;
        if (value.equals("Shutdown")) return SHUTDOWN;
        if (value.equals("Sleep")) return SLEEP;
        if (value.equals("WakeUp")) return WAKE_UP;
        throw new IOException("Cannot deserialize MaintenanceTaskActionType");
    }
}

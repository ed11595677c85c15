/*
 * Nine keyboard positions, each paired with one string, used to convert enum to text with toValue
 * and text to enum with forValue.
 */
package com.lanraria.configuration.data;

import java.io.IOException;

public enum VirtualKeyboardFloatingPosition {
    BOTTOM_CENTER,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    CENTER_CENTER,
    CENTER_LEFT,
    CENTER_RIGHT,
    TOP_CENTER,
    TOP_LEFT,
    TOP_RIGHT;

    public String toValue() {
        switch (this) {
            case BOTTOM_CENTER: return "BottomCenter";
            case BOTTOM_LEFT: return "BottomLeft";
            case BOTTOM_RIGHT: return "BottomRight";
            case CENTER_CENTER: return "CenterCenter";
            case CENTER_LEFT: return "CenterLeft";
            case CENTER_RIGHT: return "CenterRight";
            case TOP_CENTER: return "TopCenter";
            case TOP_LEFT: return "TopLeft";
            case TOP_RIGHT: return "TopRight";
        }
        // Every current constant returns inside the switch, so this line is reached only by a
        // constant added without a case.
        return null;
    }

    /**
     * Matches exactly and case-sensitively: "TopLeft" gives TOP_LEFT, while "topleft" falls
     * through to the IOException. A null argument throws NullPointerException at the first equals
     * call.
     */
    public static VirtualKeyboardFloatingPosition forValue(String value) throws IOException {
        if (value.equals("BottomCenter")) return BOTTOM_CENTER;
        if (value.equals("BottomLeft")) return BOTTOM_LEFT;
        if (value.equals("BottomRight")) return BOTTOM_RIGHT;
        if (value.equals("CenterCenter")) return CENTER_CENTER;
        if (value.equals("CenterLeft")) return CENTER_LEFT;
        if (value.equals("CenterRight")) return CENTER_RIGHT;
        if (value.equals("TopCenter")) return TOP_CENTER;
        if (value.equals("TopLeft")) return TOP_LEFT;
        if (value.equals("TopRight")) return TOP_RIGHT;
        throw new IOException("Cannot deserialize VirtualKeyboardFloatingPosition");
    }
}

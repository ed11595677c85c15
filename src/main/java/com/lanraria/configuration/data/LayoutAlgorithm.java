/*
 * Maps each layout constant to and from the exact text used in serialized configuration, which
 * here matches the constant name. forValue is the inverse of toValue and rejects unknown text with
 * an IOException.
 */
package com.lanraria.configuration.data;

import java.io.IOException;

public enum LayoutAlgorithm {
    NARROW_COLUMNS, NORMAL, SINGLE_COLUMN, TEXT_AUTOSIZING;

    public String toValue() {switch (this) {
        case NARROW_COLUMNS: return "NARROW_COLUMNS";
        case NORMAL: return "NORMAL";
        case SINGLE_COLUMN: return "SINGLE_COLUMN";
        case TEXT_AUTOSIZING: return "TEXT_AUTOSIZING";
    }
    // Reached only if a constant is added without a matching case above.
    return null;
    }

    public static LayoutAlgorithm forValue(String value) throws IOException {
        if (value.equals("NARROW_COLUMNS")) return NARROW_COLUMNS;
        if (value.equals("NORMAL")) return NORMAL;
        if (value.equals("SINGLE_COLUMN")) return SINGLE_COLUMN;
        if (value.equals("TEXT_AUTOSIZING")) return TEXT_AUTOSIZING;
        throw new IOException("Cannot deserialize LayoutAlgorithm");
    }
}

package util;

import java.util.ArrayList;

/**
 * A list of properties with element-wise equality, as ArrayList has.
 */
public class PropertyList<T> extends ArrayList<T> {
    public static <T> PropertyList<T> create() {
        return new PropertyList<>();
    }
}

/*
 * A named, typed value stored as a one-element array. Equality compares the name, the type and the
 * array contents, so two separately built properties with the same text are equal.
 */
package com.lanraria.fenbevio.wmi;

import java.util.Arrays;
import java.util.Objects;

public class WmiProperty {
    public final String name;
    public final String type;
    public final String[] value;

    public WmiProperty(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = new String[] { value };
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || (obj instanceof WmiProperty) == false) {
            return false;
        }

        WmiProperty other = (WmiProperty) obj;

        return other.name.equals(name) && other.type.equals(type) && Arrays.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the array contents, which keeps the hash consistent with the
        // Arrays.equals test in equals.
        return Objects.hash(name, type, Arrays.hashCode(value));
    }

}

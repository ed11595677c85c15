/*
 * Holds one result row: a required name plus a list of WmiProperty entries. Equality is by value
 * over both, so WmiJob's diffset check can compare whole result lists.
 */
package com.lanraria.fenbevio.wmi;

import util.PropertyList;

import java.util.Objects;
import com.lanraria.fenbevio.ArgumentNullException;

public class WmiInstance {
    public final String name;
    public final PropertyList<WmiProperty> properties;

    public WmiInstance(String name) {
        if (name == null) {
            throw new ArgumentNullException("name");
        }

        this.name = name;
        this.properties = PropertyList.create();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends on PropertyList.equals, so two instances with equal properties in the
        // same list position compare equal.
        if (obj == null || (obj instanceof WmiInstance) == false) {
            return false;
        }

        WmiInstance other = (WmiInstance) obj;

        return name.equals(other.name) && properties.equals(other.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, properties);
    }

}

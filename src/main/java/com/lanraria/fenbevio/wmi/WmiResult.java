/*
 * Holds a name, a job index and a list of instances. Equality and hashing look only at the
 * instances, so results with different names or job indexes compare equal when their lists match.
 */
package com.lanraria.fenbevio.wmi;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WmiResult {
    public String name;
    public String jobIdx;

    public List<WmiInstance> instances = new ArrayList<>();

    @Override
    public boolean equals(Object obj) {
        if (obj == null || (obj instanceof WmiResult) == false) {
            return false;
        }

        WmiResult other = (WmiResult) obj;

        // Two results whose instance lists are both null are equal; if only one list is null, they
        // are not.
        if (instances == null && other.instances == null) {
            return true;
        }

        return instances != null && other.instances != null && instances.equals(other.instances);
    }

    @Override
    public int hashCode() {
        return Objects.hash(instances);
    }
}

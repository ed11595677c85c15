/*
 * Combines several job creators into one. A job name is served by the first creator that supports
 * it, in the order they were added, and the supported-name list joins the lists of all of them.
 */
package com.lanraria.fenbevio.jobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClientJobCreators implements IClientJobCreator {

    private final List<IClientJobCreator> jobCreators = new ArrayList<IClientJobCreator>();

    @Override
    public IClientJob Create(String jobName) {

        // Returns the first supporting creator's result even if that result is null; later
        // creators are not tried. With no match the result is null.
        for (IClientJobCreator cursor : jobCreators) {
            if (cursor.IsSupported(jobName)) {

                return cursor.Create(jobName);
            }
        }
        return null;
    }

    @Override
    public String[] GetSupportedJobs() {

        // Names are joined in registration order, so a name offered by two creators appears twice.
        List<String> supported = new ArrayList<String>();
        for (IClientJobCreator cursor : jobCreators) {

            String[] items = cursor.GetSupportedJobs();
            supported.addAll(Arrays.asList(items));
        }
        String[] result = new String[supported.size()];
        supported.toArray(result);
        return result;
    }

    @Override
    public Boolean IsSupported(String jobName) {

        for (IClientJobCreator cursor : jobCreators) {
            if (cursor.IsSupported(jobName)) {

                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    public void add(IClientJobCreator item) {

        jobCreators.add(item);
    }

    public void remove(IClientJobCreator item) {

        jobCreators.remove(item);
    }
}

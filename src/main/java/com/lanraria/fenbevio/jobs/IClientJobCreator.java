/*
 * Declares job lookup by name: support check, creation, listing of supported names.
 */
package com.lanraria.fenbevio.jobs;

public interface IClientJobCreator {
    Boolean IsSupported(String jobName);
    IClientJob Create(String jobName);
    String[] GetSupportedJobs();
}

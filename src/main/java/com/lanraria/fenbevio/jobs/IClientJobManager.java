/*
 * Declares a job registry: listing all jobs or jobs by name, adding, looking up and removing by
 * job or index, and saving and loading.
 */
package com.lanraria.fenbevio.jobs;

public interface IClientJobManager {

    IClientJob[] GetJobs();
    IClientJob[] GetJobs(String name);
    boolean TryAddJob(IClientJob job);
    IClientJob TryGetJob(String jobIdx);
    boolean TryRemoveJob(IClientJob job);
    boolean TryRemoveJob(String jobIdx);
    void SaveJobs();
    void LoadJobs();
}

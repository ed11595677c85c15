package com.lanraria.fenbevio.jobs;

import com.google.common.eventbus.EventBus;

/**
 * Registers the "Application" job, which restarts, quits or clears LanraRia through the event bus.
 */
public class LanraRiaComponent {

    public LanraRiaComponent(ClientJobCreators jobCreators, final EventBus eventBus) {
        if (jobCreators == null)
            throw new IllegalArgumentException("jobCreators is null");
        if (eventBus == null)
            throw new IllegalArgumentException("eventBus is null");

        jobCreators.add(new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
                return new ApplicationJob(ApplicationJob.Name, eventBus);
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { ApplicationJob.Name };
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return ApplicationJob.Name.equals(jobName);
            }
        });
    }
}

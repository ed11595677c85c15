package com.lanraria.fenbevio.jobs;

import bolts.Task;

/**
 * Runs, pauses or aborts an earlier job, named by this job's index. "command" is Run, Pause or
 * Abort, by name or number. The reply carries the controlled job's state afterwards.
 */
public class JobControlClientJob extends ClientJobBase {

    public static final String Name = "JobControl";

    private final IClientJobManager jobManager;

    public JobControlClientJob(IClientJobManager jobManager) {
        super(Name);
        if (jobManager == null)
            throw new IllegalArgumentException("jobManager is null");
        this.jobManager = jobManager;
    }

    private JobCommands ParseCommand(String command) throws JobException {
        for (JobCommands c : JobCommands.values()) {
            if (c.name().equalsIgnoreCase(command) || Integer.toString(c.getValue()).equals(command))
                return c;
        }
        throw new JobException(this, "Value '" + command + "' for argument 'command' is unknown.", JobResult.InvalidAction);
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob suspender) throws JobException {
        String commandName = GetArgumentByName("command", null, true);
        if (commandName == null)
            throw new JobException(this, "Argument 'command' missing.", JobResult.IncompleteJobInfo);
        JobCommands command = ParseCommand(commandName);
        final IClientJob job = JobResultJob.FindJob(this, jobManager);

        return job.Command(suspender, command).continueWith(task -> {
            JobResultJob.CopyState(this, job);
            return Boolean.TRUE;
        });
    }
}

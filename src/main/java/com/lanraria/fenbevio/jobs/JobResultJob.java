package com.lanraria.fenbevio.jobs;

import bolts.Task;

/**
 * Asks for the state of an earlier job. The server sends it with that job's index, and the reply
 * carries that job's state, result, progress and error, so a finished job is removed once the
 * server has acknowledged it.
 */
public class JobResultJob extends ClientJobBase {

    public static final String Name = "JobResult";

    private final IClientJobManager jobManager;

    public JobResultJob(IClientJobManager jobManager) {
        super(Name);
        if (jobManager == null)
            throw new IllegalArgumentException("jobManager is null");
        this.jobManager = jobManager;
    }

    /**
     * The job with this job's index, or a JobException when there is none other than this one.
     */
    static IClientJob FindJob(IClientJob self, IClientJobManager jobManager) throws JobException {
        IClientJob job = self.GetJobIdx() == null ? null : jobManager.TryGetJob(self.GetJobIdx());
        if (job == null || job == self)
            throw new JobException(self, "Job '" + self.GetJobIdx() + "' not found.", JobResult.JobException);
        return job;
    }

    static void CopyState(ClientJobBase target, IClientJob job) {
        target.SetResult(job.GetResult());
        target.SetErrorCode(job.GetErrorCode());
        target.SetErrorMessage(job.GetErrorMessage());
        target.SetProgress(job.GetProgress());
        target.SetState(job.GetState());
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob suspender) throws JobException {
        CopyState(this, FindJob(this, jobManager));
        return Task.forResult(true);
    }
}

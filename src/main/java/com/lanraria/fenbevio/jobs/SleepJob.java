package com.lanraria.fenbevio.jobs;

import bolts.CancellationTokenSource;
import bolts.Task;

/**
 * Waits "duration" seconds, for example between the jobs of a sequence. Abort ends the wait.
 */
public class SleepJob extends ClientJobBase {

    public static final String Name = "Sleep";

    private final CancellationTokenSource stopCts = new CancellationTokenSource();

    public SleepJob() {
        super(Name);
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob suspender) throws JobException {
        long seconds = GetArgumentByName("duration", -1L);
        if (seconds < 0)
            throw new JobException(this, "Argument 'duration' missing or invalid.", JobResult.IncompleteJobInfo);

        SetState(JobExecutionState.Running);
        return Task.delay(seconds * 1000, stopCts.getToken()).continueWith(task -> {
            SetState(task.isCancelled() ? JobExecutionState.Aborted : JobExecutionState.Completed);
            return Boolean.TRUE;
        });
    }

    @Override
    protected Task<Boolean> AbortMethod() {
        stopCts.cancel();
        return Task.forResult(Boolean.TRUE);
    }
}

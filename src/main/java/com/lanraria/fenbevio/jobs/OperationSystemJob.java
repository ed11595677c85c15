package com.lanraria.fenbevio.jobs;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import bolts.Task;

import org.joda.time.Duration;

/**
 * The server's "Windows" job: "cmdtype" 1 restarts the device, 2 shuts it down. Both need the
 * system's permission; a refusal fails the job.
 */
public class OperationSystemJob extends ClientJobBase {

    public static final String Name = "Windows";

    private final Context context;

    public OperationSystemJob(Context context) {
        super(Name);
        if (context == null)
            throw new IllegalArgumentException("context is null");
        this.context = context;
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob suspender) throws JobException {
        String cmdType = GetArgumentByName("cmdtype", null, true);
        if (cmdType == null)
            throw new JobException(this, "Argument 'cmdtype' missing.", JobResult.IncompleteJobInfo);

        try {
            switch (cmdType) {
                case "1":
                    suspender.Suspend(Duration.standardMinutes(2));
                    ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
                    break;
                case "2":
                    suspender.Suspend(Duration.standardMinutes(2));
                    Intent shutdown = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
                    shutdown.putExtra("android.intent.extra.KEY_CONFIRM", false);
                    shutdown.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(shutdown);
                    break;
                default:
                    throw new JobException(this, "Value '" + cmdType + "' for argument 'cmdtype' is unknown.", JobResult.IncompleteJobInfo);
            }
        } catch (SecurityException | android.content.ActivityNotFoundException e) {
            throw new JobException(GetName(), "Operation refused: " + e.getMessage(), 0, JobResult.JobException, e);
        }

        SetState(JobExecutionState.Completed);
        return Task.forResult(Boolean.TRUE);
    }
}

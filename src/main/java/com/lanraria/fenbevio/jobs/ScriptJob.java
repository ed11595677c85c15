package com.lanraria.fenbevio.jobs;

import android.content.Context;

import bolts.Task;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.UUID;

/**
 * Hands the "script" argument to the page (objectmodel fenbeVio.scriptJob) over the event bus and
 * completes when the page reports the script's result.
 */
public class ScriptJob extends ClientJobBase {

    public static final String Name = "Script";

    private final EventBus eventBus;
    private String scriptId;

    public ScriptJob(Context context, EventBus eventBus) {
        super(Name);
        if (eventBus == null)
            throw new IllegalArgumentException("eventBus is null");
        this.eventBus = eventBus;
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob suspender) throws JobException {
        String script = GetArgumentByName("script", null);
        if (script == null)
            throw new JobException(this, "Argument 'script' missing.", JobResult.IncompleteJobInfo);

        scriptId = HasJobIdx() ? GetJobIdx() : UUID.randomUUID().toString();
        SetState(JobExecutionState.Running);
        eventBus.register(this);
        eventBus.post(new ScriptJobEvent(scriptId, script, false));
        return Task.forResult(Boolean.TRUE);
    }

    @Subscribe
    public void handleScriptJobResult(ScriptJobResult result) {
        if (!result.getId().equals(scriptId) || GetState() != JobExecutionState.Running)
            return;
        eventBus.unregister(this);
        if (result.getErrorCode() != 0) {
            SetResult(JobResult.JobException);
            SetErrorCode(result.getErrorCode());
            SetErrorMessage(result.getErrorString());
        }
        SetState(JobExecutionState.Completed);
    }

    @Override
    protected Task<Boolean> AbortMethod() {
        if (GetState() == JobExecutionState.Running) {
            eventBus.unregister(this);
            eventBus.post(new ScriptJobEvent(scriptId, null, true));
            SetErrorMessage("Job aborted by a request.");
            SetState(JobExecutionState.Aborted);
        }
        return Task.forResult(Boolean.TRUE);
    }
}

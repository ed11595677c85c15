/*
 * Turns an Application job into a command event for the LanraRia app and waits for the app to
 * confirm. RunMethod validates appname and cmdtype and maps bad input to IncompleteJobInfo. It
 * then registers a listener, sets the job Running and posts the command on the event bus. The
 * listener is an inner class acting on the same job and marks it Completed when any executed event
 * arrives; if none arrives within the wait, the job ends with NoLanraRia.
 */
package com.lanraria.fenbevio.jobs;

import com.google.common.eventbus.Subscribe;
import com.google.common.eventbus.EventBus;

import android.os.Bundle;

import bolts.Task;

import threading.ManualResetEvent;

import com.lanraria.events.LanraRiaCommandEvent;
import com.lanraria.events.LanraRiaCommandExecutedEvent;

import java.util.Map;

import org.joda.time.Duration;

import validation.ArgumentChecks;

public class ApplicationJob extends ClientJobBase {

    protected ApplicationJob(String type, EventBus eventBus) {
        super(type);
        ArgumentChecks.checkNotNull(eventBus, "eventBus");
        this.eventBus = eventBus;
    }

    private final EventBus eventBus;

    public static final String Name = "Application";

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob sco) {
        Map<String, String> arguments = GetArguments();
        LanraRiaCommandEvent appevt = null;

        // Every rejection path sets the result, the message and the Completed state itself and
        // still returns a task of true, so failures are reported through the job's state rather
        // than through the task.
        if (!arguments.containsKey("appname")) {
            SetResult(JobResult.IncompleteJobInfo);
            SetErrorMessage("Argument 'appname' missing.");
            SetState(JobExecutionState.Completed);
            return Task.forResult(true);
        }

        if (!arguments.containsKey("cmdtype")) {
            SetResult(JobResult.IncompleteJobInfo);
            SetErrorMessage("Argument 'cmdtype' missing.");
            SetState(JobExecutionState.Completed);
            return Task.forResult(true);
        }

        String appName = arguments.get("appname");
        String cmdTypeStr = arguments.get("cmdtype");

        if (appName.equals("LanraRia")) {
            appevt = createLanraRiaCommandEvent(cmdTypeStr);
            // Holds back the next job through sco for two minutes once the app name is accepted.
            sco.Suspend(Duration.standardMinutes(2));
        } else {
            SetResult(JobResult.IncompleteJobInfo);
            SetErrorMessage("Application '" + appName + "' for argument 'appname' is unknown.");
            SetState(JobExecutionState.Completed);
            return Task.forResult(true);
        }

        if (appevt == null) {
            SetResult(JobResult.IncompleteJobInfo);
            SetErrorMessage("Value '" + cmdTypeStr + "' for argument 'cmdtype' is unknown.");
            SetState(JobExecutionState.Completed);
            return Task.forResult(true);
        }

        ManualResetEvent mre = new ManualResetEvent(false);
        LanraRiaCommandExecutedListener listener = new LanraRiaCommandExecutedListener(mre);

        // Registering before posting ensures that a reply delivered during post still reaches the
        // listener.
        eventBus.register(listener);
        // Shares the lock on mre with the listener, so the two state changes never interleave.
        // Running is set before posting: a bus that delivers synchronously completes the job
        // inside post.
        synchronized (mre) {
            SetState(JobExecutionState.Running);
        }
        eventBus.post(appevt);

        try {
            // Blocks for at most the 3000 passed to waitOne and returns early when the listener
            // sets the event; an interrupt is swallowed and falls through to the same state check.
            mre.waitOne(3000);
        } catch (InterruptedException e) {
            // Do nothing
        }
        // Unregistering before the final check means a late reply can no longer change the state
        // once the check has run.
        eventBus.unregister(listener);
        synchronized (mre) {
            // State still Running means no executed event arrived in time, so the job completes
            // with NoLanraRia.
            if (GetState() == JobExecutionState.Running) {
                SetResult(JobResult.NoLanraRia);
                SetState(JobExecutionState.Completed);
            }
        }

        return Task.forResult(true);
    }

    private LanraRiaCommandEvent createLanraRiaCommandEvent(String cmdTypeStr) {
        LanraRiaCommandEvent appevt;
        final Bundle cmdParameters = new Bundle();
        // Maps cmdtype codes to command names: "1" restarts, "2" quits, and "3" and "4" both clear
        // private data; any other code returns null, which RunMethod reports as unknown. The
        // parameter bundle is always empty.
        switch (cmdTypeStr) {
            case "1":
                appevt = new LanraRiaCommandEvent(this, "lanraRia.restart", cmdParameters);
                break;
            case "2":
                appevt = new LanraRiaCommandEvent(this, "lanraRia.quit", cmdParameters);
                break;
            case "3":
            case "4":
                appevt = new LanraRiaCommandEvent(this, "lanraRia.clearPrivateData", cmdParameters);
                break;
            default:
                appevt = null;
        }
        return appevt;
    }

    /**
     * Any LanraRiaCommandExecutedEvent completes the job; the event's contents are not checked.
     */
    public class LanraRiaCommandExecutedListener {

        final ManualResetEvent resetEvent;

        public LanraRiaCommandExecutedListener(ManualResetEvent resetEvent) {

            this.resetEvent = resetEvent;
        }

        @Subscribe
        public void handleLanraRiaCommandExecutedEvent(LanraRiaCommandExecutedEvent cmdEvent) {
            synchronized (resetEvent) {
                SetState(JobExecutionState.Completed);
                resetEvent.set();
            }
        }
    }
}

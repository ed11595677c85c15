package com.lanraria.fenbevio.jobs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A job that XmlJobManager keeps in ResumableJobs.xml. Every state change and every SignalSaveState
 * tells the listeners, which rewrite the file.
 */
public abstract class PersistentJob extends ClientJobBase {

    private final List<IPersistentJobStateChangedListener> stateChangedListeners = new CopyOnWriteArrayList<>();

    protected PersistentJob(String jobName) {
        super(jobName);
    }

    /**
     * False while a restored job still has to be run again; true once it runs (or needs no run).
     */
    public abstract boolean IsStartedAfterLoad();

    /**
     * Restores the saved state and progress without telling the listeners.
     */
    public void afterLoad(JobExecutionState state, int progress) {
        assignState(this, state);
        SetProgress(progress);
    }

    /**
     * Stops the job's work before the manager saves it for the last time.
     */
    public void close() {
    }

    public void addStateChangedListener(IPersistentJobStateChangedListener listener) {
        stateChangedListeners.add(listener);
    }

    public void removeStateChangedListener(IPersistentJobStateChangedListener listener) {
        stateChangedListeners.remove(listener);
    }

    @Override
    public void SetState(JobExecutionState state) {
        super.SetState(state);
        SignalSaveState();
    }

    protected void SignalSaveState() {
        for (IPersistentJobStateChangedListener listener : stateChangedListeners) {
            listener.stateChanged();
        }
    }
}

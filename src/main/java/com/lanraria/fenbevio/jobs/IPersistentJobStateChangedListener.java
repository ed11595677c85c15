package com.lanraria.fenbevio.jobs;

/**
 * Told when a persistent job wants its state saved.
 */
public interface IPersistentJobStateChangedListener {
    void stateChanged();
}

package com.lanraria.fenbevio.jobs;

/**
 * Life cycle of a client job. XmlJobManager stores the constant name and reads it back with
 * valueOf.
 */
public enum JobExecutionState {
    NotRunning,
    Running,
    Paused,
    Completed,
    Aborted
}

package com.lanraria.fenbevio.jobs;

/**
 * Outcome reported to the server with a job's state. Anything other than Success counts as failed.
 */
public enum JobResult {
    Success,
    IncompleteJobInfo,
    JobException,
    CommandFailed,
    InvalidQuery,
    FileNotFound,
    RelativePathRejected,
    FileExists,
    CouldNotMoveFile,
    CreateDirFailed,
    InvalidAction,
    NoLanraRia
}

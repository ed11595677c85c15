package com.lanraria.fenbevio.jobs;

/**
 * Failure of a job. ClientJobBase.Command turns it into a Completed state with its result and
 * error code.
 */
public class JobException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String jobName;
    private final int errorCode;
    private final JobResult result;

    public JobException(String jobName, String message, int errorCode, JobResult result, Throwable cause) {
        super(message, cause);
        this.jobName = jobName;
        this.errorCode = errorCode;
        this.result = result;
    }

    public JobException(String jobName, String message, int errorCode, JobResult result) {
        this(jobName, message, errorCode, result, null);
    }

    public JobException(String jobName, String message, JobResult result) {
        this(jobName, message, 0, result, null);
    }

    public JobException(IClientJob job, String message, JobResult result) {
        this(job.GetName(), message, 0, result, null);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public JobResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        return jobName + ": " + getMessage() + " (" + result + ")";
    }
}

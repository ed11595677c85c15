/*
 * Holds the progress of one download: a running byte count, completed and failed flags, and a
 * message copied from the exception that caused the failure. The flags and the count are volatile,
 * so a thread other than the one writing them reads their latest values.
 */
package com.lanraria.fenbevio.filesync;

import java.io.Serializable;

public class DownloadState implements Serializable {
    private String Message;

    private static final long serialVersionUID = 1L;
    private volatile boolean isFailed;
    private volatile boolean isCompleted;
    private volatile long downloadedBytes;
    
    public DownloadState(int downloadedBytes, boolean completed, boolean failed) {
        this.downloadedBytes = downloadedBytes;
        isCompleted = completed;
        isFailed = failed;
    }

    /**
     * Called once for each chunk written to disk, with that chunk's size, so the total grows as
     * the file streams in.
     */
    public void addDownloadedBytes(int downloadedBytes) {
        this.downloadedBytes += downloadedBytes;
    }

    public boolean getCompleted() {
        return isCompleted;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public boolean getFailed() {
        return isFailed;
    }

    /**
     * if failed - exception message if any.
     */
    public String getMessage() {
        return Message;
    }

    public void setCompleted(boolean value) {
        isCompleted = value;
    }
    
    /**
     * The exception must be non-null, because its message is read and stored for getMessage.
     */
    public void setFailed(boolean value, Exception e) {
        isFailed = value;
        Message = e.getMessage();
    }
    
    public void setFailed(boolean value) {
        isFailed = value;
    }
}

package com.lanraria.fenbevio.jobs;

/**
 * The page's answer to a ScriptJobEvent; error code 0 means success.
 */
public class ScriptJobResult {

    private final String id;
    private final int errorCode;
    private final String errorString;

    public ScriptJobResult(String id, int errorCode, String errorString) {
        this.id = id;
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public String getId() {
        return id;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }
}

package com.lanraria.fenbevio.jobs;

/**
 * Posted on the event bus to start (or abort) a script on the page; the page answers with a
 * ScriptJobResult of the same id.
 */
public class ScriptJobEvent {

    private final String id;
    private final String script;
    private final boolean abort;

    public ScriptJobEvent(String id, String script, boolean abort) {
        this.id = id;
        this.script = script;
        this.abort = abort;
    }

    public String getId() {
        return id;
    }

    public String getScript() {
        return script;
    }

    public boolean getAbort() {
        return abort;
    }
}

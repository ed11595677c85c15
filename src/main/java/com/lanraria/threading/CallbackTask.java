/*
 * Runs the subclass's perform() and passes its result array to the caller's sendCallback under the
 * stored request id; an exception from perform() escapes run() and sends no callback.
 */
package com.lanraria.threading;

import com.lanraria.objectmodel.core.ObjectModel;

public abstract class CallbackTask implements Runnable {
    protected final ObjectModel caller;
    private final int requestId;


    public CallbackTask(ObjectModel caller, int requestId) {
        this.caller = caller;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        Object[] results = perform();
        caller.sendCallback(requestId, null, results);
    }

    protected abstract Object[] perform();
}

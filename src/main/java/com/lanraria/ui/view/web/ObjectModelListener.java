/*
 * An immutable pair of a callback handle and a context ID, the two ints KioskWebViewInterface uses
 * to name listeners. Both are final and set once in the constructor.
 */
package com.lanraria.ui.view.web;

public class ObjectModelListener {

    final int callbackHandle;
    final int contextID;

    public ObjectModelListener(final int  callbackHandle, final int contextID) {
        this.callbackHandle = callbackHandle;
        this.contextID = contextID;
    }

    public int getCallbackHandle() {
        return callbackHandle;
    }

    public int getContextID() {
        return contextID;
    }
}

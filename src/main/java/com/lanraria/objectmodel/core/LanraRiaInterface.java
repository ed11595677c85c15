/*
 * Declares host calls for the page bridge: creating object models, running host RPCs, and pinging
 * and returning results of callbacks.
 */
package com.lanraria.objectmodel.core;

public interface LanraRiaInterface {
    int createObjectModel() throws Exception;
    void pingCallback(int callbackId);
    String getLanraRiaObjectModelCode();
    String getUnifiedObjectModelCode();
    String invokeHostRpc(int objectModelId, String jsonRpcString) throws InterruptedException;
    int getContextID();
    void dispatchHostCallbackResult(int callbackHandle, String result, String error);
}

/*
 * Declares the page-facing calls: context id and host RPC.
 */
package com.lanraria.objectmodel.core;

public interface ObjectModelInterface {
    int getContextID();
    String invokeHostRpc(String jsonRpcString);
}

/*
 * Holds string constants naming the remote client's application, service facility and config-set
 * method.
 */
package com.lanraria.fenbevio;

public final class FenbeVioClientTools {

    public static final String ConfigSetMethodName = "RemoteClient.SetDefaultConfig";
    public static final String ServiceFacility = "RemoteClient";

    public static final String ApplicationName = "RemoteClient";
}

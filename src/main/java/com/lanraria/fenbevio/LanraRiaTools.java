package com.lanraria.fenbevio;

/**
 * Holds constants only: the application name and a config method name.
 */
public final class LanraRiaTools {
    public static final String ApplicationName = "LanraRia";
    public static final String ConfigSetMethodName = "LanraRia.SetConfig";
}

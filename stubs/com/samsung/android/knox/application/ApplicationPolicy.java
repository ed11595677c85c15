// Stand-in for Samsung Knox ApplicationPolicy; never handed out, as the device has no Knox.
package com.samsung.android.knox.application;

public abstract class ApplicationPolicy {
    public abstract boolean enableAndroidMarket();
    public abstract boolean disableAndroidMarket();
    public abstract boolean enableVoiceDialer();
    public abstract boolean disableVoiceDialer();
    public abstract boolean enableYouTube();
    public abstract boolean disableYouTube();
    public abstract boolean setEnableApplication(String packageName);
    public abstract boolean setDisableApplication(String packageName);
    public abstract boolean wipeApplicationData(String packageName);
    public abstract boolean installApplication(String apkPath, boolean keepData);
    public abstract boolean uninstallApplication(String packageName, boolean keepData);
    public abstract boolean updateApplication(String packageName);
}

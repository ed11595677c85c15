// Stand-in for Samsung Knox custom SettingsManager; never handed out, as the device has no Knox.
package com.samsung.android.knox.custom;

public abstract class SettingsManager {
    public abstract int setSystemLocale(String language, String country);
}

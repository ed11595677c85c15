// Stand-in for Samsung Knox CustomDeviceManager: this device has no Knox, so getInstance fails.
package com.samsung.android.knox.custom;

import com.samsung.android.knox.EnterpriseDeviceManager;

public abstract class CustomDeviceManager {
    public static CustomDeviceManager getInstance() {
        throw EnterpriseDeviceManager.notAvailable();
    }

    public abstract SettingsManager getSettingsManager();
}

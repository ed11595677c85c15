// Stand-in for Samsung Knox KnoxEnterpriseLicenseManager: this device has no Knox, so getInstance fails.
package com.samsung.android.knox.license;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

public abstract class KnoxEnterpriseLicenseManager {
    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        throw EnterpriseDeviceManager.notAvailable();
    }

    public abstract void activateLicense(String licenseKey);
}

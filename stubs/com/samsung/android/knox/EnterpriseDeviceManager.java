// Stand-in for Samsung Knox EnterpriseDeviceManager: this device has no Knox, so every entry point fails.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public abstract class EnterpriseDeviceManager {

    /** What a device without Knox answers to any Knox call. */
    public static UnsupportedOperationException notAvailable() {
        return new UnsupportedOperationException("Samsung Knox is not available on this device");
    }

    public static int getAPILevel() {
        throw notAvailable();
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        throw notAvailable();
    }

    public abstract ApplicationPolicy getApplicationPolicy();

    public abstract RestrictionPolicy getRestrictionPolicy();

    public abstract KioskMode getKioskMode();
}

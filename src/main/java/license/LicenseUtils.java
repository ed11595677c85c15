package license;

import android.content.Context;

public class LicenseUtils {

    /**
     * The device id the license server signs into the license file's key.
     */
    public static String getLicenseData(Context context) {
        return DeviceIdentity.getDeviceId(context);
    }
}

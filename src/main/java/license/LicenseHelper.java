package license;

import android.content.Context;

public class LicenseHelper {

    /**
     * The device id the license server signs into the license file's key.
     */
    public static String getDeviceKey(Context context) {
        return DeviceIdentity.getDeviceId(context);
    }
}

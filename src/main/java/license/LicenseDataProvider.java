package license;

import android.content.Context;

public class LicenseDataProvider {

    /**
     * The device id the license server signs into the license file's key.
     */
    public static String getData(Context context) {
        return DeviceIdentity.getDeviceId(context);
    }
}

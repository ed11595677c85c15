package license;

import android.content.Context;
import android.provider.Settings;

import preferences.PreferenceCodec;

/**
 * The identity a license is bound to: the device's ANDROID_ID, whose signature the license
 * file's key holds.
 */
public class DeviceIdentity {

    /**
     * @return the ANDROID_ID, or null when the device has none
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A codec keyed to this app on this device, so stored license data does not move to another
     * device.
     */
    public static PreferenceCodec getPreferenceCodec(Context context) {
        String deviceId = getDeviceId(context);
        return new PreferenceCodec(context.getPackageName() + ":" + (deviceId != null ? deviceId : ""));
    }
}

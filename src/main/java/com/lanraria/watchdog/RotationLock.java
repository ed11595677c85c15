/*
 * Forces the accelerometer rotation setting to match the configured orientation, and restores the
 * value read at construction on destroy. Without write-settings permission it manages nothing. run
 * rewrites the target every 16th run, so a change made elsewhere is undone at the next such run.
 */
package com.lanraria.watchdog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.provider.Settings;

import com.lanraria.util.Log;

import java.util.Objects;

public class RotationLock implements WatchDogTask {
    /**
     * Default 1 is what destroy writes back if the setting could not be read.
     */
    private int originalRotation = 1;
    private int targetRotation = 1;
    private boolean rotationManaged = true;

    /**
     * Stays null when permission is missing; run and destroy check rotationManaged before using
     * it.
     */
    private ContentResolver resolver;
    int tickCount = 0;
    final private Log log;

    RotationLock(Context context, WatchdogConfig policy, Log srLogger) {
        Objects.requireNonNull(srLogger, "srLogger");

        this.log = srLogger;
        if (!Settings.System.canWrite(context)) {
            rotationManaged = false;
            return;
        }
        resolver = context.getContentResolver();
        try {
            originalRotation = android.provider.Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            srLogger.debugThrowable("LanraRia", 0, "Could not access rotation state", e);
        }
        // UNSPECIFIED leaves the rotation setting untouched
        switch (policy.getOrientation()) {
            // The sensor orientations turn accelerometer rotation on (1). Any other orientation
            // except UNSPECIFIED turns it off (0).
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                targetRotation = 1;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                // -1 means the setting is never written here, though destroy still writes
                // originalRotation back.
                targetRotation = -1;
                break;
            default:
                targetRotation = 0;
                break;
        }
        if (targetRotation != -1) {
            android.provider.Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, targetRotation);
        }
    }

    @Override
    public void destroy() {
        if (rotationManaged) {
            android.provider.Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, originalRotation);
        }
    }

    @Override
    public void run() {
        if (rotationManaged) {
            if (tickCount++ % 16 == 0) {
                if (targetRotation != -1)
                    android.provider.Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, targetRotation);
            }
        }
    }

}

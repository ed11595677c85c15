package com.lanraria.watchdog;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.Surface;

import com.lanraria.util.Log;

import java.util.Objects;

/**
 * Sets ACCELEROMETER_ROTATION from the config, reapplies it every 16 ticks and restores the saved
 * value on destroy.
 */
public class RotationLock implements WatchDogTask {
    /**
     * If the setting cannot be read, destroy writes this default back.
     */
    private int originalRotation = Surface.ROTATION_90;
    private int targetRotation = Surface.ROTATION_90;
    private boolean rotationManaged = true;

    private ContentResolver resolver;
    int tickCount = 0;
    final private Log log;

    RotationLock(Context context, WatchdogConfig policy, Log srLogger) {
        Objects.requireNonNull(srLogger, "srLogger");

        this.log = srLogger;
        // Without permission to write system settings the task does nothing, and destroy leaves
        // the setting alone.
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
        // -1 leaves the rotation setting untouched
        switch (policy.getOrientation()) {
            // Codes 4, 6 and 7 turn accelerometer rotation on (1). Any other code except -1 turns
            // it off (0).
            case 4:
            case 6:
            case 7:
                targetRotation = 1;
                break;
            case -1:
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
        // Restores the saved value even when targetRotation is -1.
        if (rotationManaged) {
            android.provider.Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, originalRotation);
        }
    }

    @Override
    public void run() {
        if (rotationManaged) {
            // Reapplies on the first tick and every 16th after that.
            if (tickCount++ % 16 == 0) {
                if (targetRotation != -1)
                    android.provider.Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, targetRotation);
            }
        }
    }

}

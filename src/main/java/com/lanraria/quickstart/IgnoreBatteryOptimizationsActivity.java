/*
 * Asks the system to exempt this app from battery optimizations and reports the outcome as an
 * activity result. A caller uses the static needsBatteryOptimizationExemption to decide whether to
 * launch it at all. onResume then opens the system request screen, and onActivityResult re-reads
 * the power state, finishing with RESULT_OK only when the exemption is in place.
 */
package com.lanraria.quickstart;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;

import java.util.Objects;

import roboguice.activity.RoboActivity;

public class IgnoreBatteryOptimizationsActivity extends RoboActivity {

    private static final int REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 41395;

    /**
     * Returns null when no activity resolves the per-package request action, so a null result
     * means the request cannot be made on this device.
     */
    private static Intent buildBatteryOptimizationIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent specific = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                Uri.fromParts("package", context.getPackageName(), null));
        if (pm.resolveActivity(specific, PackageManager.MATCH_DEFAULT_ONLY) != null)
            return specific;
        return null;
    }

    /**
     * True only when the app is not yet exempt and the request screen exists, so a device without
     * that screen never leads to the prompt.
     */
    public static boolean needsBatteryOptimizationExemption(Context context) {
        PowerManager pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        return !Objects.requireNonNull(pm).isIgnoringBatteryOptimizations(context.getPackageName()) &&
                buildBatteryOptimizationIntent(context) != null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The result code from the settings screen is not used; the power service's current
            // state alone decides RESULT_OK or RESULT_CANCELED.
            boolean granted = Objects.requireNonNull(pm).isIgnoringBatteryOptimizations(getPackageName());
            setResult(granted ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        Intent intent = buildBatteryOptimizationIntent(this);
        if (!Objects.requireNonNull(pm).isIgnoringBatteryOptimizations(getPackageName())) {
            startActivityForResult(intent, REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }
}

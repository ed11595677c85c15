/*
 * Answers the system's request for a provisioning mode by choosing fully managed device mode and
 * finishing at once without showing any layout.
 */
package com.lanraria.core;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

public class GetProvisioningModeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ArrayList<Integer> allowedProvisioningModes = getIntent().getIntegerArrayListExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES);
            // On Android 12 and later, an allowed-modes list that lacks fully managed makes the
            // activity cancel, while a missing list is treated as allowing it.
            if (allowedProvisioningModes != null && !allowedProvisioningModes.contains(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                    DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                    DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        }
        // Below Android 10 no mode extra is set, yet the result is still OK with an empty intent.
        setResult(RESULT_OK, result);
        finish();
    }
}

/*
 * Wraps DevicePolicyManager calls for this app's device admin receiver, whose component is built
 * once from the injected context. Callers query admin and owner state, start activation through an
 * activity result, manage lock task packages and features, and change password quality. The
 * password helpers leave policy changed: isPasswordSufficient raises the required quality before
 * checking, and clearPasswordRequirement drops it afterwards.
 */
package com.lanraria.core;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.inject.Inject;
import com.lanraria.R;
import com.lanraria.configuration.data.Settings;
import com.lanraria.util.Log;

import validation.ArgumentChecks;

public class DeviceAdminManager {

    private final ComponentName adminComponent;
    private final DevicePolicyManager devicePolicyManager;
    private final Log log;

    Context context;

    @Inject
    public DeviceAdminManager(Context context, Log log) {
        ArgumentChecks.checkNotNull(context, "context");
        ArgumentChecks.checkNotNull(log, "srLogger");

        this.log = log;
        this.context = context;

        // The service and the admin component are resolved once here and reused by the policy
        // methods below.
        devicePolicyManager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(getContext(), LanraRiaApplication.DeviceAdminReceiver.class);
    }


    /**
     * Builds the system request to add this admin, naming the receiver component and using the
     * app's description string as the explanation shown to the user.
     */
    private Intent buildAddAdminIntent() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getContext().getString(R.string.device_admin_description));
        return intent;
    }

    private Context getContext() {
        return context;
    }

    public void addPreferredActivity(IntentFilter filter, ComponentName component) {
        // Makes the component the persistent default for intents matching the filter; it stays
        // that way until the admin clears it.
        devicePolicyManager.addPersistentPreferredActivity(adminComponent, filter, component);
    }

    public boolean isAdminActive() {
        // Both checks must pass: an active admin that has not been granted the reset-password
        // policy counts as inactive.
        return devicePolicyManager.isAdminActive(adminComponent)
                && devicePolicyManager.hasGrantedPolicy(adminComponent, DeviceAdminInfo.USES_POLICY_RESET_PASSWORD);
    }

    public boolean isDeviceOwner() {
        return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }

    public boolean isLockTaskPermitted(String packageName) {
        return devicePolicyManager.isLockTaskPermitted(packageName);
    }

    public void lockNow() {
        devicePolicyManager.lockNow();
    }

    public boolean applySettings(Settings settings) {
        return false;
    }

    public void requestAdminActivation(Activity activity, int requestCode) {
        // The outcome comes back to the activity's onActivityResult with the given request code.
        activity.startActivityForResult(buildAddAdminIntent(), requestCode);
    }

    public void clearDeviceOwner () {
        devicePolicyManager.clearDeviceOwnerApp(context.getPackageName());
    }

    public void removeAdmin() {
        devicePolicyManager.removeActiveAdmin(adminComponent);
    }

    public void setLockTaskFeatures(int flags) {
        // Lock task features exist from Android P on; on older releases the flags are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            devicePolicyManager.setLockTaskFeatures(adminComponent, flags);
        }
    }

    public void setLockTaskPackages(String[] packages) {
        devicePolicyManager.setLockTaskPackages(adminComponent, packages);
    }

    public boolean clearPasswordRequirement() {
        // Example: with no screen lock set, the check fails under the raised quality, the quality
        // is reset to UNSPECIFIED, and true is returned. A SecurityException during the check also
        // gives true.
        boolean wasPasswordSufficient = isPasswordSufficient();
        devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        return !wasPasswordSufficient;
    }

    public boolean isPasswordSufficient() {
        boolean isPasswordSufficient;
        // change the policy to PASSWORD_QUALITY_SOMETHING
        devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        try {
            // Runs after the quality was raised to SOMETHING and leaves it raised; a
            // SecurityException is logged and counted as an insufficient password.
            isPasswordSufficient = devicePolicyManager.isActivePasswordSufficient();
        } catch (SecurityException ex) {
            log.e("LanraRia", 0, "Error during set password requirement", ex);
            isPasswordSufficient = false;
        }

        return isPasswordSufficient;
    }

    /**
     * True when the device has no keyguard to show: no secure lock and not locked.
     */
    public boolean isKeyguardDisabled() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service yields false, so the device is then not treated as
        // keyguard-free.
        return keyguardManager != null && !keyguardManager.isKeyguardSecure() && !keyguardManager.isKeyguardLocked();
    }

    /**
     * Whether the settings ask for the lock screen to be off; false without settings.
     */
    public boolean shouldDisableKeyguard(Settings settings) {
        return settings != null && settings.getSecurity().getDisableLockScreen();
    }

    public void setSystemSetting(String setting, String value) {
        devicePolicyManager.setSystemSetting(adminComponent, setting, value);
    }
}

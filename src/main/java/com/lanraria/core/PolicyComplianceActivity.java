package com.lanraria.core;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.Toast;

import com.lanraria.quickstart.AutoStartDialog;
import com.lanraria.quickstart.CheckLockActivity;
import com.lanraria.quickstart.ChecklistDialog;
import com.lanraria.quickstart.LicenseDialog;
import com.lanraria.fenbevio.UserLoginData;
import com.lanraria.fenbevio.autoregistration.MachineRegistrationData;
import com.lanraria.fenbevio.serialization.ITextSerializer;
import com.lanraria.fenbevio.serialization.JsonTextSerializer;

import app.fenbevio.util.StorageLocations;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Handles the provisioning admin extras: it grants runtime permissions, writes the
 * auto-registration config and pre-accepts the startup dialogs, then returns.
 */
public class PolicyComplianceActivity extends Activity{
    private void grantPermission(DevicePolicyManager dpm, ComponentName admin,  String permission) {
        try {
            // Each grant is independent. Any failure is ignored, so one refused permission does
            // not stop the others.
            dpm.setPermissionGrantState(admin, getPackageName(), permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        } catch (Throwable t) {
            // ignored
        }
    }

    private void writeAutoRegistrationConfig(Context context, PersistableBundle extras) throws Exception {
        File autoRegConfig = new File(StorageLocations.getFilesDir(context, null), "autoregistration.config");

        // The parent directory must exist first, or the FileOutputStream below cannot create the
        // file.
        autoRegConfig.getParentFile().mkdirs();

        MachineRegistrationData data = new MachineRegistrationData();

        UserLoginData loginData = new UserLoginData();
        loginData.Name = extras.getString("user");
        loginData.Password = extras.getString("password");

        data.ServerName = extras.getString("server");
        // The port defaults to 443, and certificate validation defaults to on.
        data.Port = extras.getInt("port", 443);
        data.UserForRegistration = loginData;
        data.ValidateServerCertificate = extras.getBoolean("validateServerCertificate", true);

        String serialNumber;

        // Build.getSerial needs READ_PHONE_STATE, which is why the permission grants run before
        // this config is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serialNumber = Build.getSerial();
        } else {
            serialNumber = Build.SERIAL;
        }
        // Without a "displayName" extra, the device serial is used.
        data.DisplayName = extras.getString("displayName", serialNumber);

        ITextSerializer serializer = JsonTextSerializer.CreateCamelCase();

        try (FileOutputStream streamWriter = new FileOutputStream(autoRegConfig)) {
            streamWriter.write(serializer.Serialize(data).getBytes());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        PersistableBundle extras;

        // The typed getParcelableExtra overload is used from API 33 on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class);
        }
        else {
            extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        }

        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(this, LanraRiaApplication.DeviceAdminReceiver.class);

        grantPermission(dpm, admin,   Manifest.permission.CAMERA);
        grantPermission(dpm, admin,   Manifest.permission.RECORD_AUDIO);
        grantPermission(dpm, admin,   Manifest.permission.ACCESS_COARSE_LOCATION);
        grantPermission(dpm, admin,   Manifest.permission.READ_PHONE_STATE);

        try {
            // With no extras bundle this throws. The failure only shows a toast, and the remaining
            // setup still runs.
            writeAutoRegistrationConfig(this, extras);
        } catch (Exception exception) {
            Toast.makeText(this, "Could not write autoregistration: " +
                    exception.getMessage(), Toast.LENGTH_LONG).show();
        }

        if (extras != null && extras.getBoolean("acceptLicense", false)) {
            LicenseDialog.saveLicenseAccepted(this);
        }

        ChecklistDialog.setShowOnStartup(this, false);
        AutoStartDialog.setShowOnStartup(this, false);

        CheckLockActivity.markLockDialogAccepted(this);

        // RESULT_OK is returned even when writing the config failed.
        setResult(PolicyComplianceActivity.RESULT_OK);
        finish();
    }
}

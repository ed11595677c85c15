/*
 * Guides the user through the prerequisites for wireless ADB pairing and starts the pairing
 * foreground service once they are met. Two cached flags, developer options enabled and
 * notifications allowed, decide which of three sections updateViews shows and whether
 * startPairingService runs. onCreate reads both flags, starts the service if both hold, and wires
 * three buttons to settings screens. onResume re-reads the flags after the user returns from
 * settings; only when one has changed does it refresh the views and possibly start the service.
 * The activity closes itself below API 33, or when the app is device owner and holds
 * WRITE_SECURE_SETTINGS.
 */
package com.lanraria.quickstart;

import databinding.AdbPairingTutorialBinding;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.lanraria.R;
import com.lanraria.adb.AdbPairingService;
import com.lanraria.core.DeviceAdminManager;

import roboguice.activity.RoboActivity;

public final class AdbPairingTutorialActivity extends RoboActivity {
    private AdbPairingTutorialBinding binding;

    @Inject
    public DeviceAdminManager admin;

    private boolean notificationsReady;
    private boolean developmentSettingsEnabled;

    private boolean isDevelopmentSettingsEnabled() {
        // A missing setting reads as 0, which counts as off.
        return Settings.Global.getInt(this.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
    }

    private boolean areNotificationsAllowed() {
        // Allowed means the app-level switch is on and the adb_pairing channel is either not
        // created yet or not set to IMPORTANCE_NONE. A missing channel is treated as allowed.
        final NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
        final NotificationChannel channel = notificationManager.getNotificationChannel("adb_pairing");
        return notificationManager.areNotificationsEnabled()
            && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * If the system refuses a foreground start on API 31 or later, this checks the
     * start-foreground app op, shows a toast when that op is errored, and falls back to a plain
     * startService. Any other throwable is ignored, with no fallback.
     */
    private void startPairingService() {
        final var intent = AdbPairingService.Companion.startIntent(this);
        try {
            this.startForegroundService(intent);
        } catch (Throwable t) {
            if (Build.VERSION.SDK_INT >= 31 && t instanceof ForegroundServiceStartNotAllowedException) {
                // noteOpNoThrow reports a denied op as a returned mode instead of throwing.
                int opMode = this.getSystemService(AppOpsManager.class)
                    .noteOpNoThrow(AppOpsManager.OPSTR_START_FOREGROUND, android.os.Process.myUid(), this.getPackageName(), null, null);
                if (opMode == AppOpsManager.MODE_ERRORED) {
                    Toast.makeText(this, "OP_START_FOREGROUND is denied. What are you doing?", Toast.LENGTH_LONG).show();
                }
                startService(intent);
            }
        }
    }

    /**
     * Exactly one section is visible: developer options first, then notifications, then the
     * pairing steps.
     */
    private void updateViews() {
        final var binding = this.binding;

        final View prerequisitesDeveloperOptions = binding.prerequisitesDeveloperOptions;
        // Example: with developer options off, only this section shows, whatever the notification
        // state. With developer options on and notifications off, only the notifications section
        // shows. With both on, only the steps show.
        prerequisitesDeveloperOptions.setVisibility(developmentSettingsEnabled ? View.GONE : View.VISIBLE);

        final View prerequisitesNotifications = binding.prerequisitesNotifications;
        prerequisitesNotifications.setVisibility(developmentSettingsEnabled && !notificationsReady ? View.VISIBLE : View.GONE);

        final View steps = binding.steps;
        steps.setVisibility(notificationsReady && developmentSettingsEnabled ? View.VISIBLE : View.GONE);
    }

    public final DeviceAdminManager getAdmin() {
        return admin;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // binding must be set before updateViews and the click listeners below, which all read it.
        this.binding = AdbPairingTutorialBinding.inflate(getLayoutInflater());

        this.setContentView(binding.getRoot());

        // Both flags are cached so that onResume can tell whether anything changed.
        this.notificationsReady = this.areNotificationsAllowed();
        this.developmentSettingsEnabled = this.isDevelopmentSettingsEnabled();

        if (notificationsReady && developmentSettingsEnabled) {
            this.startPairingService();
        }

        final var binding = this.binding;

        updateViews();

        binding.developerOptionsButton.setOnClickListener(view -> {
            final var toSettings = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            // NEW_TASK with CLEAR_TASK opens settings in its own task and clears any activities
            // already in that task.
            toSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            try {
                this.startActivity(toSettings);
            } catch (ActivityNotFoundException e) {
                // No settings screen available; nothing to open
            }
        });

        binding.notificationsButton.setOnClickListener(view -> {
            final var toSettings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // EXTRA_APP_PACKAGE points the notification settings screen at this app.
            toSettings.putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName());

            try {
                this.startActivity(toSettings);
                // The hint toast appears only if startActivity did not throw.
                Toast.makeText(this, this.getString(R.string.adb_pairing_tutorial_notst), Toast.LENGTH_LONG).show();
            } catch (ActivityNotFoundException e) {
                // No settings screen available; nothing to open
            }
        });

        binding.settingsButton.setOnClickListener(view -> {
            final var toSettings = new Intent(Settings.ACTION_SETTINGS);
            try {
                this.startActivity(toSettings);
                Toast.makeText(this, this.getString(R.string.adb_pairing_tutorial_gotost), Toast.LENGTH_LONG).show();
            } catch (ActivityNotFoundException e) {
                // No settings screen available; nothing to open
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: on API 32 the activity closes at once. On API 33 or later it closes only when
        // it is device owner and the permission is granted; otherwise the checks below run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || (getAdmin().isDeviceOwner() && checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED)) {
            finish();
            return;
        }

        final var areNotificationsAllowed = this.areNotificationsAllowed();
        final var developmentSettingsEnabled = this.isDevelopmentSettingsEnabled();
        // Because the new values are compared with the cached flags, returning from settings with
        // nothing changed neither redraws the views nor starts the service again.
        final var changed = (areNotificationsAllowed != notificationsReady) || (developmentSettingsEnabled != this.developmentSettingsEnabled);
        if (changed) {
            // The fields are updated first because updateViews reads them.
            notificationsReady = areNotificationsAllowed;
            this.developmentSettingsEnabled = developmentSettingsEnabled;
            updateViews();
            if (areNotificationsAllowed && developmentSettingsEnabled) {
                this.startPairingService();
            }
        }
    }
}

/*
 * Takes the device through a fixed sequence of setup checks and then starts the kiosk home screen.
 * Each onResume reloads the configuration. Once the settings arrive, tryStartLanraRia runs on the
 * UI thread and stops at the first unmet check, launching a helper activity for a result.
 * onActivityResult records the outcome in skip or grant flags, or finishes this activity with
 * RESULT_CANCELED. The next onResume then walks the sequence again from the top, passing checks
 * that are already met or skipped.
 */
package com.lanraria.quickstart;

import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.inject.Inject;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.lanraria.R;
import com.lanraria.browser.QuitGestureListener;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.Settings;
import com.lanraria.core.ActivityHolder;
import com.lanraria.core.DeviceAdminManager;
import com.lanraria.core.GestureOverlayView;
import com.lanraria.core.LauncherController;
import com.lanraria.core.LicenseCheckActivity;
import com.lanraria.core.ShellExecutor;
import com.lanraria.fenbevio.Registration;
import com.lanraria.fenbevio.FenbeVioService;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.ui.LanraRiaToast;
import com.lanraria.util.Log;
import com.lanraria.watchdog.WatchDogService;

import com.google.common.eventbus.EventBus;
import app.fenbevio.util.RemoteServiceLauncher;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class QuickstartActivity extends RoboActivity {

    @InjectView(tag="gesture_overlay")
    GestureOverlayView gestureOverlay;


    DeviceAdminManager kioskController;


    boolean setupPending;

    /**
     * Set in onCreate and cleared only by a non-cancelled result for 2834; while it is true,
     * tryStartLanraRia goes no further than the license check activity.
     */
    boolean licenseCheckPending;
    @Inject
    LauncherController componentManagerInterface;

    @Inject
    ActivityHolder activityProvider;

    @Inject
    UiModeManager uiModeManager;

    @Inject
    Configurations configurations;

    @Inject
    Registration fenbeVioRegistration;

    @Inject
    EventBus eventBus;

    @Inject
    KeyguardManager keyguardManager;

    /**
     * Makes sure the device-admin request in tryStartLanraRia is sent once per activity instance;
     * if admin is still inactive on a later pass, the activity finishes instead.
     */
    boolean kioskRequestSent;

    @Inject
    ShellExecutor shellExecutor;

    @Inject
    Log srLogger;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        gestureOverlay.addListener(new QuitGestureListener(eventBus));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityProvider.setActivity(this);

        kioskController = new DeviceAdminManager(this, srLogger);
        licenseCheckPending = LicenseDialog.isLicenseRequired(this);
        setupPending = ChecklistDialog.shouldShow(this, kioskController);


        kioskRequestSent = false;

        eventBus.register(this);

        setContentView(R.layout.quickstart);

        // Reacts to the outcome of activateLicense. An error sets licenseFailed so later passes
        // skip license activation, and both error and deactivation reload the configuration to
        // rerun the checks. Activation itself does nothing here.
        KnoxLicenseController.getInstance().registerListener(this, new KnoxLicenseListener() {
            @Override
            public void onLicenseError(int error, String message) {
                licenseFailed = true;
                loadConfiguration();
            }

            @Override
            public void onLicenseActivated() {
            }

            @Override
            public void onLicenseDeactivated() {
               loadConfiguration();
            }
        });
    }

    @Override
    protected void onDestroy() {
        KnoxLicenseController.getInstance().unregisterListener(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    boolean licenseFailed = false;

    boolean resumed = false;

    @Override
    protected void onResume() {
        resumed = true;
        // Runs the whole check sequence on every resume; this is how each helper activity's result
        // leads on to the next step.
        loadConfiguration();
        super.onResume();
    }


    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    boolean lockCheckSkipped = false;


    /**
     * Each check below launches at most one activity and returns, and its request code matches a
     * case in onActivityResult.
     */
    private void tryStartLanraRia(Settings settings) {
        if (licenseCheckPending) {
            Intent intent = new Intent(this, LicenseCheckActivity.class);
            startActivityForResult(intent, 2834);
            return;
        }

        // On API 33 and later the tutorial opens and this activity finishes with RESULT_OK, unless
        // the app is device owner and also holds WRITE_SECURE_SETTINGS.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU) {
            if(!kioskController.isDeviceOwner() || this.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {

                Intent intent=new Intent(this,AdbPairingTutorialActivity.class);
                startActivity(intent);
                setResult(RESULT_OK);
                this.finish();

                return;

            }
        }


        // Skip flags are set when a helper returns RESULT_CANCELED, so a declined optional prompt
        // is not shown again for the life of this activity instance.
        if (!usageStatsSkipped && UsageStatisticsActivity.shouldShowPrompt(this)) {
            Intent intent = new Intent(this, UsageStatisticsActivity.class);
            startActivityForResult(intent, 2839);
            return;
        }

        if (!writeSettingsSkipped && WriteSettingsActivity.shouldShowPrompt(this)) {
            Intent intent = new Intent(this, WriteSettingsActivity.class);
            startActivityForResult(intent, 2841);
            return;
        }

        // The permissions, overlay and battery steps have no skip flag; a cancelled result for any
        // of them finishes this activity.
        if(PermissionsActivity.needsPermissions(this)) {
            Intent intent = new Intent(this,PermissionsActivity.class);
            startActivityForResult(intent, 2843);
            return;
        }

        if(DrawSystemOverlaysActivity.needsOverlayPermission(this)) {
            Intent intent = new Intent(this,DrawSystemOverlaysActivity.class);
            startActivityForResult(intent, 2840);
            return;
        }

        if (!accessibilitySkipped && AccessibilityServiceActivity.needsAccessibilityPrompt(this)) {
            // Recorded so that the pre-Q screen-capture dialog below is offered only after the
            // accessibility prompt was launched in this instance.
            accessibilityRequested = true;
            Intent intent = new Intent(this, AccessibilityServiceActivity.class);
            startActivityForResult(intent, 2845);
            return;
        }

        if(!mediaProjectionSkipped && MediaProjectionActivity.shouldRequestMediaProjection(this)) {
            Intent intent = new Intent(this, MediaProjectionActivity.class);
            startActivityForResult(intent, 2846);
            return;
        }

        if (accessibilityRequested && !screenCaptureGranted && ScreenCaptureActivity.shouldRequestScreenCapture(this)) {
            Intent intent = new Intent(this, ScreenCaptureActivity.class);
            startActivityForResult(intent, 2848);
            return;
        }

        // Opens the system screen-capture dialog directly. Each request increments
        // projectionAttempts and stamps projectionRequestTime, which onActivityResult uses to time
        // the answer.
        if(!projectionGranted && ScreenCaptureActivity.shouldRequestScreenCapture(this)) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projectionAttempts++;
            projectionRequestTime = SystemClock.uptimeMillis();
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 2847);

            return;
        }


        // Skipped in television UI mode, and also when the exemption already exists or cannot be
        // requested.
        if(this.uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION &&  IgnoreBatteryOptimizationsActivity.needsBatteryOptimizationExemption(this)) {
            Intent intent = new Intent(this, IgnoreBatteryOptimizationsActivity.class);
            startActivityForResult(intent, 2844);
            return;

        }
        if (!connectivityCheckSkipped && CheckConnectivityActivity.shouldShowWifiPrompt(this, settings)) {
            Intent intent = new Intent(this, CheckConnectivityActivity.class);
            startActivityForResult(intent, 2837);
            return;
        }

        // Device owners never see this step. An OK result from the lock check sets
        // lockCheckSkipped, and a cancel finishes this activity.
        if (!lockCheckSkipped && CheckLockActivity.shouldShowLockDialog(this) && !kioskController.isDeviceOwner()) {
            Intent intent = new Intent(this, CheckLockActivity.class);
            startActivityForResult(intent, 2838);
            return;
        }

        // Without active device admin on a non-television device, the first pass requests
        // activation with code 333 and returns. If admin is still inactive on a later pass, the
        // activity finishes. The watchdog service is stopped in both cases.
        if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION && !kioskController.isAdminActive()) {
            stopService(new Intent(this, WatchDogService.class));
            if (!kioskRequestSent) {
                kioskRequestSent = true;
                kioskController.requestAdminActivation(this, 333);
                return;
            }
            finish();
            return;
        }
        // With the home screen disabled, the homeless launcher is enabled and its autostart intent
        // is started instead of any kiosk setup below.
        if (settings.getSecurity().getDisableHomeScreen()) {
            componentManagerInterface.enableHomelessLauncher();
            Intent intent = componentManagerInterface.getAutostartIntent();
            launchAndFinish(intent);
            return;
        }
        boolean knoxKioskMode = false;

        componentManagerInterface.enableKioskLauncher();

        if (kioskController.isDeviceOwner()) {
            String packageName = getPackageName();

            // Lock-task features need API 28; on older versions only the lock-task package list is
            // set.
            if (Build.VERSION.SDK_INT >= 28) {
                kioskController.setLockTaskFeatures(
                        DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS);
            }
            kioskController.setLockTaskPackages(new String[]{packageName});
        }

        // Knox kiosk mode is tried only when the app is not device owner and the Knox API level is
        // 24 or higher. Without the kiosk permission, and before any license failure, the license
        // is activated and this pass ends; the listener from onCreate then reruns the sequence.
        // After a license failure the pass carries on without Knox.
        if (!kioskController.isDeviceOwner()) {
            // the Knox classes may be missing on non-Samsung devices
            try {
                if (EnterpriseDeviceManager.getAPILevel() >= 24) {
                    if (this.checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_KIOSK_MODE") == PackageManager.PERMISSION_GRANTED) {
                        EnterpriseDeviceManager.getInstance(this).getKioskMode().enableKioskMode(getPackageName());
                        knoxKioskMode = true;
                    } else {
                        if (!licenseFailed) {
                            activateLicense();
                            return;
                        }
                    }
                }

            } catch (Throwable th) {


            }
        }

        Intent dialogIntent = componentManagerInterface.getHomeIntent();


        LoggerFactory.reloadAll();



        // A device owner registers the kiosk component for the MAIN/HOME/DEFAULT filter and then
        // continues to the resolve step below.
        if (kioskController.isDeviceOwner()) {

            IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
            homeFilter.addCategory(Intent.CATEGORY_HOME);
            homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            kioskController.addPreferredActivity(homeFilter, componentManagerInterface.getKioskComponent());

        } else {

            // android 11
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                // With Knox kiosk mode on, the home intent starts directly. Otherwise the watchdog
                // is stopped and the home settings screen opens with a toast.
                if (knoxKioskMode) {
                    launchAndFinish(dialogIntent);
                    return;
                }

                stopService(new Intent(this, WatchDogService.class));

                Intent homesettings = new Intent("android.settings.HOME_SETTINGS");
                homesettings.addCategory(Intent.CATEGORY_DEFAULT);
                showToastOnUiThread();
                launchAndFinish(homesettings);


                return;
            }


        }
        // The resolved package decides the outcome. This app, or Knox kiosk mode, launches the
        // home intent. One of the three listed packages gets a toast and the same launch with the
        // watchdog stopped. Any other package leads to all launchers being disabled and that
        // package's details screen opening.
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(dialogIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null && resolveInfo.activityInfo != null) {

            if (knoxKioskMode || resolveInfo.activityInfo.packageName.equals(getPackageName())) {
                launchAndFinish(dialogIntent);
            } else if (resolveInfo.activityInfo.packageName.equals("android") || resolveInfo.activityInfo.packageName.equals("com.huawei.android.launcher") || resolveInfo.activityInfo.packageName.equals("org.cyanogenmod.resolver")) {


                stopService(new Intent(this, WatchDogService.class));


                showToastOnUiThread();

                launchAndFinish(dialogIntent);
            } else {
                stopService(new Intent(this, WatchDogService.class));
                componentManagerInterface.disableLaunchers();
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", resolveInfo.activityInfo.packageName, null));
                startActivityForResult(intent, 0x29a);
                LanraRiaToast.makeText(getApplicationContext(), this.getString(R.string.unrestricted_access_prompt), Toast.LENGTH_LONG).show();
            }
        } else {
            // Nothing resolves the home intent; only a debug line is logged and the activity stays
            // open.
            srLogger.d("LanraRia", 1000, "tryStartLanraRia: intent or activity info == null");
        }
    }

    private void activateLicense() {
        KnoxLicenseController.getInstance().activateLicense2(this, "YOUR_KNOX_LICENSE_KEY");

    }

    private void showToastOnUiThread() {
        this.runOnUiThread(() -> showStartToast());
    }

    private void showStartToast() {
        LanraRiaToast.makeText(getApplicationContext(), this.getString(R.string.device_not_fully_initialized_yet), Toast.LENGTH_LONG, 200).show();
    }

    /**
     * Sets RESULT_OK before finishing, so the caller sees success once the target activity has
     * been started.
     */
    private void launchAndFinish(Intent intent) {
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    boolean connectivityCheckSkipped = false;
    boolean usageStatsSkipped = false;
    boolean writeSettingsSkipped = false;
    boolean accessibilitySkipped = false;
    boolean mediaProjectionSkipped = false;

    boolean screenCaptureGranted=false;
    boolean projectionGranted = false;
    long projectionRequestTime = 0;

    /**
     * Starts at -1 so that the first projection request increments it to 0.
     */
    long projectionAttempts = -1;

    boolean accessibilityRequested = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 2834: {
                // A cancelled license check also cancels this activity; any other result clears
                // licenseCheckPending so the next pass moves on.
                if (resultCode == RESULT_CANCELED) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    licenseCheckPending = false;
                }
                break;
            }
            case 2839: {
                if(resultCode == RESULT_CANCELED)
                    usageStatsSkipped = true;
                break;
            }
            case 2841: {
                if(resultCode == RESULT_CANCELED)
                    writeSettingsSkipped = true;
                break;
            }
            case 2835: {
                setupPending = false;
                break;
            }
            case 2837: {
                if(resultCode == RESULT_CANCELED)
                    connectivityCheckSkipped = true;
                break;
            }
            case 2838: {
                if (resultCode == RESULT_CANCELED) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    lockCheckSkipped = true;
                }
                break;
            }
            case 2845:
                if(resultCode== RESULT_CANCELED)
                    accessibilitySkipped = true;
                break;
            case 2846:
                if(resultCode==RESULT_CANCELED) {
                    mediaProjectionSkipped = true;
                }
                break;
             case 2848:
                 // Any result other than OK or CANCELED leaves screenCaptureGranted unset, so the
                 // dialog is offered again on the next pass.
                 if(resultCode == RESULT_OK) {
                     screenCaptureGranted = true;
                 } else if(resultCode == RESULT_CANCELED) {
                     setResult(RESULT_CANCELED);
                     finish();
                 }
                break;
            case 333:
            case 2840:
            case 2843:
            case 2844:
                if(resultCode == RESULT_CANCELED) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                // no break: continues with the screen capture result handling below
            case 2847:

                // Time since the system screen-capture dialog was launched, measured from the
                // stamp set in tryStartLanraRia.
                long duration = SystemClock.uptimeMillis() - projectionRequestTime;
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // The projection obtained from the result is stopped at once; only whether the
                // grant came back is kept.
                MediaProjection obj = mediaProjectionManager.getMediaProjection(resultCode, data);
                if(obj != null) {
                    obj.stop();
                }

                // An answer slower than 2 seconds resets the counter to -1, which lowers the
                // threshold below to 80 ms.
                if(duration > 2000){
                    projectionAttempts= -1;
                }
                // Counts as granted only when the answer came quickly, within 100 ms plus 20 ms
                // per attempt. For example, after the first request projectionAttempts is 0, so an
                // OK at 60 ms sets projectionGranted; on a third request without reset the limit
                // is 140 ms. A slow OK sets nothing, so the next pass asks again.
                if(resultCode == RESULT_OK &&  duration < 100 + (20 * projectionAttempts)) {
                    projectionGranted = true;

                } else if(resultCode==RESULT_CANCELED) {


                    setResult(RESULT_CANCELED);
                    finish();
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts to the UI thread, so tryStartLanraRia runs there whichever thread delivers onLoaded.
     */
    public void runWhenReady(Runnable runthisafterreconfig) {
        this.runOnUiThread(() ->  startRemoteThenRun(runthisafterreconfig));
    }

    private void startRemoteThenRun(Runnable runAfter) {

        // Remote services start only once a FenbeVio connection is registered. The runnable
        // always runs.
        if (fenbeVioRegistration.getConnectionInfo() != null) {
            startService(new Intent(this, FenbeVioService.class));
            RemoteServiceLauncher.startAllServices(this);
        }

        runAfter.run();
    }

    private void loadConfiguration() {
        configurations.getSettings(new Configurations.ConfigurationListener() {
            private void startWithSettings(Settings settings) {

                tryStartLanraRia(settings);
            }

            @Override
            public void onError(Exception e) {
                srLogger.e("LanraRia", 1000, "Could not load configuration", e);

                // A configuration error logs and finishes the activity without running any checks.
                finish();
            }

            @Override
            public void onLoaded(Settings settings) {
                runWhenReady(() -> startWithSettings(settings));
            }
        });
    }


}

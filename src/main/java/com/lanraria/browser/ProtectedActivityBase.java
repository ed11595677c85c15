/*
 * Runs a locked kiosk session from loaded settings and takes it apart again on exit. onCreate
 * calls startApp, which either resets and finishes when a reset file holds the master password, or
 * loads settings and calls onSettingsLoaded on the UI thread. That method checks overlay and admin
 * rights, applies screen values and Knox restrictions at once, then waits for time sync and the
 * FenbeVio connection before starting the session and setting orientation. exitKiosk reverses
 * this, schedules an alarm for the next activity and stops the process in timed stages. The flags
 * settingsApplied, homeScreenActive, overlayPermitted and sessionStarted carry state between these
 * steps.
 */
package com.lanraria.browser;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import systemapps.SystemAppManager;

import com.google.inject.Inject;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.BrightnessMode;
import com.lanraria.configuration.data.Knox;
import com.lanraria.configuration.data.Settings;
import com.lanraria.configuration.data.SystemClass;
import com.lanraria.core.RestartDetector;
import com.lanraria.core.TimeSync;
import com.lanraria.core.MaintenanceScheduler;
import com.lanraria.core.ShellExecutor;
import com.lanraria.core.ShellService;
import com.lanraria.core.WakeLockService;
import com.lanraria.core.WebViewVersionChecker;
import com.lanraria.core.DeviceAdminManager;
import com.lanraria.core.ScreenPowerControl;
import com.lanraria.core.LauncherController;
import com.lanraria.deinstall.DeinstallActivity;
import com.lanraria.quickstart.QuickstartActivity;
import com.lanraria.quickstart.AutoStartDialog;
import com.lanraria.quickstart.ChecklistDialog;
import com.lanraria.fenbevio.AppTrackerEvent;
import com.lanraria.fenbevio.FenbeVioService;
import com.lanraria.util.Log;
import com.lanraria.watchdog.WatchdogConfig;

import app.fenbevio.util.PasswordVerifier;
import app.fenbevio.util.RemoteServiceLauncher;
import app.fenbevio.util.StorageLocations;

import com.google.common.eventbus.EventBus;
import events.StatusEvent;

import license.LicenseService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import roboguice.activity.RoboActivity;

import activitytracker.ActivityTracker2;
import activitytracker.DeactivatorRegistry;

public abstract class ProtectedActivityBase extends RoboActivity {
  /**
   * releaseResources cancels and clears this timer when it is set.
   */
  Timer timer;
  /**
   * Set from the watchdog requirement in checkOverlayPermitted and forced to false on API 29 and
   * up. It decides between the keyguard lock and the session wait, and it gates the overlay
   * container and stopLockTask.
   */
  boolean homeScreenActive;
  /**
   * Held only when homeScreenActive is false, and re-enabled in releaseResources.
   */
  KeyguardManager.KeyguardLock keyguardLock;
  /**
   * True between applyScreenSettings and restoreSystemSettings. isSessionActive requires it.
   */
  boolean settingsApplied = false;
  @Inject protected LicenseService licenseChecker;
  @Inject UiModeManager uiModeManager;
  @Inject ActivityTracker2 activityTracker;
  @Inject DeactivatorRegistry activitySources;
  @Inject KeyguardManager keyguardManager;
  @Inject PasswordVerifier passwordChecker;
  @Inject WatchDogConnector watchDogConnection;
  @Inject Log srLogger;
  @Inject ShellExecutor shellExecutor;
  @Inject Log log;
  @Inject TimeSync timeSync;
  @Inject Configurations configurations;
  @Inject ScheduledExecutorService executorService;
  /**
   * Attached in applyScreenSettings, detached in restoreSystemSettings, and given its overlay
   * container in refreshLicenseOverlay.
   */
  @Inject BrowserOverlayPresenter licenseDialogSheduler;
  @Inject SystemAppManager systemAppManager;
  @Inject MaintenanceScheduler maintenanceTaskScheduler;
  /**
   * Incremented once per startSession and reset in exitKiosk.
   */
  @Inject RestartDetector softStartCounter;
  @Inject ScreenPowerControl powerManager;
  @Inject DeviceAdminManager admin;
  @Inject EventBus eventBus;
  @Inject LauncherController componentManager;
  @Inject AutoStartDialog autostartDialog;
  @Inject ChecklistDialog checklistDialog;
  @Inject WebViewVersionChecker cromeVersionHelper;
  /**
   * Non-null only while a bind made by bindFenbeVioThen is in place. onDestroy unbinds and clears
   * it.
   */
  ServiceConnection fenbeVioConnection;
  /**
   * Makes startSession and endSession post their events only once per session, even when both are
   * called more than once.
   */
  boolean sessionStarted = false;
  /**
   * Set together with homeScreenActive. Only this flag gates hiding the system bar and navigation
   * bar in Knox kiosk mode.
   */
  boolean overlayPermitted;
  List<Runnable> pendingRunnables;
  /**
   * Created in onCreate before super.onCreate, so it is bound to the main thread's looper.
   */
  Handler handler;

  /**
   * Called by applyOrientation right after startSession, and before the keyguard and orientation
   * are handled.
   */
  protected abstract void onSessionStarted();

  protected abstract void loadConfigAsync();

  /**
   * Called once the root app has been launched.
   */
  protected void onStartupFinished() {
    // This has an effect only when homeScreenActive is true, because refreshLicenseOverlay checks
    // that flag.
    refreshLicenseOverlay();
  }

  /**
   * Goes through exitKioskAfterLoad so that exitKiosk gets the loaded settings, or null if loading
   * fails.
   */
  protected void restartActivity(boolean restart, boolean uninstall, boolean deleteSdCardData) {
    exitKioskAfterLoad(restart, uninstall, deleteSdCardData);
  }

  private void applyKnoxRestrictions(boolean apply, Settings settings) {
    // With apply true, each feature is set from its Knox flag. With apply false, every feature is
    // allowed again. For example, apply true with DisableYouTube true calls disableYouTube, while
    // apply false calls enableYouTube whatever the flag says. With settings null and apply false,
    // knox is null, but short-circuiting keeps the getters from being called. Any Throwable,
    // including missing Knox classes, is swallowed, so a failure leaves the remaining policies
    // unset.
    try {
      // A Knox API level below 24 skips every policy.
      if (EnterpriseDeviceManager.getAPILevel() >= 24) {
        EnterpriseDeviceManager edmForContainer = EnterpriseDeviceManager.getInstance(this);
        Knox knox = settings == null ? null : settings.getSecurity().getKnox();
        // Each policy group has its own permission check, so a missing permission skips only that
        // group.
        if (checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_APP_MGMT") == PackageManager.PERMISSION_GRANTED) {
          ApplicationPolicy applicationPolicy = edmForContainer.getApplicationPolicy();
          if (!apply || !knox.getDisableAndroidMarket()) {
            applicationPolicy.enableAndroidMarket();
          } else {
            applicationPolicy.disableAndroidMarket();
          }
          if (!apply || !knox.getDisableVoiceDialer()) {
            applicationPolicy.enableVoiceDialer();
          } else {
            applicationPolicy.disableVoiceDialer();
          }
          if (!apply || !knox.getDisableYouTube()) {
            applicationPolicy.enableYouTube();
          } else {
            applicationPolicy.disableYouTube();
          }
          if (!apply || !knox.getDisableDailyBoard()) {
            // This feature and the launcher are switched by package name with
            // setEnable/setDisableApplication rather than by a dedicated call.
            applicationPolicy.setEnableApplication("com.samsung.android.homemode");
          } else {
            applicationPolicy.setDisableApplication("com.samsung.android.homemode");
          }
          if (!apply || !knox.getDisableLauncher()) {
            applicationPolicy.setEnableApplication("com.sec.android.app.launcher");
          } else {
            applicationPolicy.setDisableApplication("com.sec.android.app.launcher");
          }
        }
        // Restrictions are set only when both the restriction and the hardware control permissions
        // are granted.
        if (checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT") == PackageManager.PERMISSION_GRANTED && checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_HW_CONTROL") == PackageManager.PERMISSION_GRANTED) {
          RestrictionPolicy restrictionPolicy = edmForContainer.getRestrictionPolicy();
          restrictionPolicy.allowSettingsChanges(!apply || !knox.getDisableSettingsChanges());
          restrictionPolicy.setScreenCapture(!apply || !knox.getDisableScreenCapture());
          restrictionPolicy.allowPowerOff(!apply || !knox.getDisablePowerOff());
          restrictionPolicy.allowStatusBarExpansion(!apply || !knox.getDisableStatusBarExpansion());
          // The two allowLockScreenView calls pass distinct view codes: 2 for the shortcuts flag
          // and 1 for the multiple-widget flag.
          restrictionPolicy.allowLockScreenView(2, !apply || !knox.getDisableLockScreenShortcutsView());
          restrictionPolicy.allowLockScreenView(1, !apply || !knox.getDisableLockScreenMultipleWidgetView());
          restrictionPolicy.allowSBeam(!apply || !knox.getDisableSBeam());
          restrictionPolicy.allowShareList(!apply || !knox.getDisableShareList());
          restrictionPolicy.allowSVoice(!apply || !knox.getDisableSVoice());
          restrictionPolicy.allowSmartClipMode(!apply || !knox.getDisableSmartClipMode());
          restrictionPolicy.allowScreenPinning(!apply || !knox.getDisableScreenPinning());
        }
        if (checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_KIOSK_MODE") == PackageManager.PERMISSION_GRANTED) {
          KioskMode kioskMode = edmForContainer.getKioskMode();
          // A key code is listed when its key is disabled in settings, or always when no settings
          // were loaded. allowHardwareKeys then
          // blocks the list when applying and allows it again when restoring.
          List<Integer> arrayList = new ArrayList<>();
          if (knox == null || knox.getDisableVolumeUpKey()) {
            arrayList.add(KeyEvent.KEYCODE_VOLUME_UP);
          }
          if (knox == null || knox.getDisableVolumeDownKey()) {
            arrayList.add(KeyEvent.KEYCODE_VOLUME_DOWN);
          }
          if (knox == null || knox.getDisablePowerKey()) {
            arrayList.add(KeyEvent.KEYCODE_POWER);
          }
          if (knox == null || knox.getDisableAppSwitchKey()) {
            arrayList.add(KeyEvent.KEYCODE_APP_SWITCH);
          }
          // When restoring with settings null, all four keys are listed and allowed again.
          kioskMode.allowHardwareKeys(arrayList, !apply);
          kioskMode.allowTaskManager(!apply || !knox.getDisableTaskManager());
          // The system and navigation bars hide only when overlayPermitted is also true. The
          // status bar needs only its own flag.
          kioskMode.hideSystemBar(apply && this.overlayPermitted && knox.getDisableSystemBar());
          // wipeRecentTasks and clearAllNotifications run on both apply and restore.
          kioskMode.wipeRecentTasks();
          kioskMode.allowMultiWindowMode(!apply || !knox.getDisableMultiWindowMode());
          kioskMode.hideNavigationBar(apply && this.overlayPermitted && knox.getDisableNavigationBar());
          kioskMode.hideStatusBar(apply && knox.getDisableStatusBar());
          kioskMode.clearAllNotifications();
          kioskMode.allowAirCommandMode(!apply || !knox.getDisableAirCommandMode());
          kioskMode.allowAirViewMode(!apply || !knox.getDisableAirViewMode());
          kioskMode.allowEdgeScreen(31, !apply || !knox.getDisableEdgeScreenFunctions());
        }
      }
    } catch (Throwable th) {
    }
  }

  /**
   * Runs on executorService because it sleeps. If the session is already active, it locks the
   * device and polls up to 10 times at 50 ms, about 500 ms, until checkActiveOrTurnOff reports an
   * inactive session. That check has already put the screen to sleep by then.
   */
  private void waitForActiveSession() {
    if (!checkActiveOrTurnOff()) {
      this.admin.lockNow();
      int i = 0;
      while (true) {
        if (i >= 10) {
          // All 10 tries passed without the session going inactive, so the screen is sent to sleep
          // directly.
          this.powerManager.goToSleep();
          break;
        } else if (checkActiveOrTurnOff()) {
          break;
        } else {
          try {
            // An interrupt is ignored, and the try still counts toward the 10.
            Thread.sleep(50);
          } catch (InterruptedException e) {
          }
          i++;
        }
      }
    }
    // The startup dialogs follow on every path, whatever the outcome of the lock check.
    showStartupDialogs();
  }

  // Runs the action once FenbeVio has connected, or right away when it is not registered or cannot be bound.
  private void bindFenbeVioThen(final Runnable runnable) {
    // The presence of a "guid" entry decides whether FenbeVio is bound at all.
    SharedPreferences preferences = getSharedPreferences("FenbeVio", 0);
    if (!preferences.contains("guid")) {
      // Without a guid, the license checker starts and the action runs at once at the end.
      this.licenseChecker.Start();
    }
    // If a connection already exists, this block is skipped and the action runs right away instead
    // of waiting.
    if (preferences.contains("guid") && this.fenbeVioConnection == null) {
      this.fenbeVioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
          ((FenbeVioService.LocalBinder) iBinder).getService().addOnConnectionEstablishedListener(runnable::run);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
      };
      // Flags 0 means the bind does not create the service. A false result means no connection was
      // made, so the connection is dropped and the action runs now.
      if (!bindService(new Intent(this, FenbeVioService.class), this.fenbeVioConnection, 0)) {
        this.fenbeVioConnection = null;
        runnable.run();
      }
      // Returning here stops the action from also running at the bottom of the method.
      return;
    }
    runnable.run();
  }

  /**
   * Returns true when the session is not active, after putting the screen to sleep. Returns false,
   * with no other effect, when it is active.
   */
  private boolean checkActiveOrTurnOff() {
    if (!isSessionActive()) {
      this.powerManager.goToSleep();
      return true;
    }
    return false;
  }

  /**
   * Called from both exitKiosk and onDestroy. The sessionStarted flag makes the second call do
   * nothing.
   */
  private void endSession() {
    if (this.sessionStarted) {
      this.sessionStarted = false;
      this.eventBus.post(new StatusEvent(StatusEvent.StatusEventType.AppClosed, "LanraRia"));
      this.eventBus.post(new AppTrackerEvent("LanraRia", AppTrackerEvent.AppActivityEvent.Stopped));
      this.eventBus.post(new BrowserDeactivatedEvent(this));
      this.log.info("LanraRia", 1002, "Closed");
    }
  }

  private void startSession() {
    if (!this.sessionStarted) {
      // A "killed" file in the files directory is reported as an abnormal termination, stamped
      // with the file's modification time. It is deleted so the report appears only once.
      File file = new File(getFilesDir(), "killed");
      if (file.exists()) {
        this.log.fatalAt("LanraRia", 1003, "abnormal lanraria program termination", new Date(file.lastModified()));
        file.delete();
      }
      this.sessionStarted = true;
      this.softStartCounter.increment();
      this.log.info("LanraRia", 1001, "Started");
      logSystemInfo();
      // The order of posts is fixed: activated, tracker started, app started, then user and app
      // idle.
      this.eventBus.post(new BrowserActivatedEvent(this));
      this.eventBus.post(new AppTrackerEvent("LanraRia", AppTrackerEvent.AppActivityEvent.Started));
      this.eventBus.post(new StatusEvent(StatusEvent.StatusEventType.AppStarted, "LanraRia"));
      this.eventBus.post(new StatusEvent(StatusEvent.StatusEventType.UserIdle, "Android"));
      this.eventBus.post(new StatusEvent(StatusEvent.StatusEventType.AppIdle, "LanraRia"));
    }
  }

  /**
   * Returns false early when the home screen is not disabled, the SDK is below 30, and neither the
   * kiosk home nor Knox kiosk mode is active. On SDK 30 and up that early exit never applies. An
   * early return leaves overlayPermitted and homeScreenActive at their previous values.
   */
  private boolean checkOverlayPermitted(Settings settings) {
    if (!settings.getSecurity().getDisableHomeScreen() && Build.VERSION.SDK_INT < 30 && !isKioskHomeActive() && !isKioskModeActive()) {
      return false;
    }
    this.overlayPermitted = this.homeScreenActive = WatchdogConfig.isWatchdogRequired(this, settings);
    // On non-TV devices, an inactive device admin returns false after the two flags are already
    // set.
    if (this.uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION && !this.admin.isAdminActive()) {
      return false;
    }
    // Worked example: on SDK 33 with admin active and the watchdog required, homeScreenActive
    // becomes false and the result is canDrawOverlays. On SDK 26 the result is true without asking
    // for overlay permission.
    if (Build.VERSION.SDK_INT >= 29) {
      this.homeScreenActive = false;
    }
    return this.homeScreenActive || android.provider.Settings.canDrawOverlays(this);
  }

  /**
   * Only the first line of the file is checked. An empty file is tested as an empty string, and
   * any read error counts as no reset.
   */
  private boolean isResetRequested() {
    File file = new File(StorageLocations.getFilesDir(this, null), "skreset.txt");
    if (file.exists() && file.isFile() && file.canRead()) {
      try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
        String readLine = bufferedReader.readLine();
        if (readLine == null) {
          readLine = "";
        }
        return this.passwordChecker.checkMasterPassword(readLine);
      } catch (IOException e) {
        return false;
      }
    } else {
      return false;
    }
  }

  private void applyScreenSettings(Settings settings) {
    // Marks the settings as applied before Knox restrictions and screen values change, which
    // isSessionActive relies on.
    this.licenseDialogSheduler.attach();
    this.settingsApplied = true;
    applyKnoxRestrictions(true, settings);
    try {
      ContentResolver contentResolver = getContentResolver();
      SharedPreferences sharedPreferences = getSharedPreferences("systempreferences", 0);
      // The device's own values are saved only once, while "overridden" is false. Otherwise a
      // second call would save the kiosk values as the originals. restoreSystemSettings clears the
      // flag.
      if (!sharedPreferences.getBoolean("overridden", false)) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Settings.System.getInt throws if a key is missing. The catch then skips saving and
        // writing alike, but the maintenance start and lock task steps below still run.
        edit.putInt("screen_brightness_mode", android.provider.Settings.System.getInt(contentResolver, "screen_brightness_mode"));
        edit.putInt("screen_off_timeout", android.provider.Settings.System.getInt(contentResolver, "screen_off_timeout"));
        edit.putInt("screen_brightness", android.provider.Settings.System.getInt(contentResolver, "screen_brightness"));
        edit.putBoolean("overridden", true);
        edit.apply();
      }
      SystemClass system = settings.getSystem();
      // AUTOMATIC maps to 1 and every other mode to 0, the platform's automatic and manual
      // brightness values.
      int brightnessMode = 0;
      if (system.getScreenBrightnessMode() == BrightnessMode.AUTOMATIC) {
        brightnessMode = 1;
      }
      int screenOffTimeout = (int) settings.getSystem().getScreenOffTimeout();
      int screenBrightness = (int) settings.getSystem().getScreenBrightness();
      // On API 28 and up a device owner writes through the admin as strings. Otherwise the values
      // are written directly, and only with write-settings permission; without it they are
      // silently skipped.
      if (Build.VERSION.SDK_INT < 28 || !this.admin.isDeviceOwner()) {
        if (android.provider.Settings.System.canWrite(this)) {
          android.provider.Settings.System.putInt(contentResolver, "screen_brightness_mode", brightnessMode);
          android.provider.Settings.System.putInt(contentResolver, "screen_off_timeout", screenOffTimeout);
          android.provider.Settings.System.putInt(contentResolver, "screen_brightness", screenBrightness);
        }
      } else {
        this.admin.setSystemSetting("screen_brightness_mode", Integer.toString(brightnessMode));
        this.admin.setSystemSetting("screen_off_timeout", Integer.toString(screenOffTimeout));
        this.admin.setSystemSetting("screen_brightness", Integer.toString(screenBrightness));
      }
    } catch (Exception e) {
      android.util.Log.e("brightness", e.getMessage(), e);
    }
    this.maintenanceTaskScheduler.start(settings);
    // Lock task starts only when the admin allows this package. restoreSystemSettings stops it
    // under a similar check.
    if (this.admin.isLockTaskPermitted(getPackageName())) {
      startLockTask();
    }
    // With homeScreenActive, the dialogs wait for waitForActiveSession on a background thread.
    // Otherwise they show at once.
    if (this.homeScreenActive) {
      this.executorService.submit(new Runnable() {
                @Override
                public final void run() {
                  waitForActiveSession();
                }
              });
    } else {
      showStartupDialogs();
    }
  }

  private PendingIntent createServicePendingIntent(Intent intent) {
    // Immutable from API 31 and one-shot. API 26 and up needs a foreground-service PendingIntent.
    int flags = (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return PendingIntent.getForegroundService(this, 0, intent, flags);
    }
    return PendingIntent.getService(this, 0, intent, flags);
  }

  private boolean isPreferredHomeActivity() {
    Intent intent = new Intent("android.intent.action.MAIN");
    intent.addCategory("android.intent.category.HOME");
    ResolveInfo resolveActivity = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    // True only when the default HOME handler resolves to this package. It is used only in the
    // system info log line.
    return !(resolveActivity == null || resolveActivity.activityInfo == null || resolveActivity.activityInfo.packageName == null || !resolveActivity.activityInfo.packageName.equals(getPackageName()));
  }

  private boolean isKioskHomeActive() {
    // Like isPreferredHomeActivity, but resolves the home intent given by componentManager.
    ResolveInfo resolveActivity = getPackageManager().resolveActivity(this.componentManager.getHomeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
    return resolveActivity != null && resolveActivity.activityInfo != null && resolveActivity.activityInfo.packageName.equals(getPackageName());
  }

  private boolean isKioskModeActive() {
    try {
      // Any error or missing permission gives false, so devices without Knox report kiosk mode as
      // off.
      if (EnterpriseDeviceManager.getAPILevel() >= 24 && checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_KIOSK_MODE") == PackageManager.PERMISSION_GRANTED) {
        return EnterpriseDeviceManager.getInstance(this).getKioskMode().isKioskModeEnabled();
      }
    } catch (Throwable th) {
    }
    return false;
  }

  private boolean isSessionActive() {
    // All four must hold: settings applied, homeScreenActive, no restricted keyguard input and the
    // device not locked.
    return this.settingsApplied && this.homeScreenActive && !this.keyguardManager.inKeyguardRestrictedInputMode() && !this.keyguardManager.isDeviceLocked();
  }

  /**
   * Runs after time sync and the FenbeVio connection. startSession comes before onSessionStarted
   * so subclasses see a started session.
   */
  private void applyOrientation(final Settings settings) {
    systemAppManager.refresh();
    startSession();
    onSessionStarted();
    // The keyguard is disabled only without homeScreenActive. The lock is kept so releaseResources
    // can re-enable it.
    if (!homeScreenActive) {
      // requireNonNull throws here if the keyguard service is unavailable, and the orientation
      // below is then not set.
      final KeyguardManager manager = Objects.requireNonNull((KeyguardManager) getSystemService("keyguard"));
      this.keyguardLock = manager.newKeyguardLock("LanraRia");
      this.keyguardLock.disableKeyguard();
    }
    switch (settings.getSystem().getOrientation()) {
      case PORTRAIT:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return;
      case REVERSE_PORTRAIT:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        return;
      case LANDSCAPE:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        return;
      case REVERSE_LANDSCAPE:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        return;
      case SENSOR:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        return;
      // Any orientation not listed falls back to UNSPECIFIED, which leaves the choice to the
      // system.
      default:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }

  private void applySettingsWhenReady(Settings settings) {
    // The settings are captured by the lambda, so applyOrientation gets the same object that was
    // loaded in onSettingsLoaded.
    bindFenbeVioThen(() -> applyOrientation(settings));
  }

  private void killBackgroundApps() {
    ActivityManager activityManager = (ActivityManager) getSystemService("activity");
    if (activityManager != null) {
      // Kills only the background processes of this package. It is scheduled after finish() in
      // exitKiosk.
      activityManager.killBackgroundProcesses(getPackageName());
    }
  }

  private void logSystemInfo() {
    this.log.info("LanraRia", 0, "SYSTEM INFORMATION - " + String.format("LanraRia Online %s", "1.8 build 109") + ", OS - Android " + Build.VERSION.RELEASE + ", Process " + android.os.Process.myPid() + ", Preferred Home Activity: " + (isPreferredHomeActivity() ? "YES" : "NO"));
  }

  /**
   * Loads settings again only to get a callback, and ignores errors. The checklist dialog follows
   * the autostart dialog on confirm or cancel, or shows at once when the autostart dialog is not
   * needed.
   */
  private void showStartupDialogs() {
    this.configurations.getSettings(new Configurations.ConfigurationListener() {
      @Override
      public void onError(Exception exc) {
      }

      @Override
      public void onLoaded(Settings settings) {
        ProtectedActivityBase.this.autostartDialog.addListener(new AutoStartDialog.AutoStartListener() {
          @Override
          public void onConfirm() {
            ProtectedActivityBase.this.checklistDialog.showIfNeeded(ProtectedActivityBase.this);
          }

          @Override
          public void onCancel() {
            ProtectedActivityBase.this.checklistDialog.showIfNeeded(ProtectedActivityBase.this);
          }
        });
        if (!ProtectedActivityBase.this.autostartDialog.showIfNeeded(ProtectedActivityBase.this)) {
          ProtectedActivityBase.this.checklistDialog.showIfNeeded(ProtectedActivityBase.this);
        }
      }
    });
  }

  /**
   * settings is null when loading failed in exitKioskAfterLoad. A restart schedules the launch
   * intent, and an uninstall schedules DeinstallActivity. A plain exit schedules home and, when a
   * FenbeVio guid exists, the remote services.
   */
  protected void exitKiosk(Settings settings, boolean restart, boolean uninstall, boolean deleteSdCardData) {
    if (restart) {
      this.log.info("LanraRia", 0, "Going to restart LanraRia.");
    } else if (uninstall) {
      this.log.info("LanraRia", 0, "Going to uninstall LanraRia.");
    }
    // The close events and log entry are posted before any teardown, while the injected services
    // are still in place.
    endSession();
    this.softStartCounter.reset();
    AlarmManager alarmManager = (AlarmManager) getSystemService("alarm");
    this.systemAppManager.refresh();
    // Alarms fire at now plus 5000 ms. The staged tasks below run at 2000, 3000 and 4000 ms (0.4,
    // 0.6 and 0.8 of delay), so the process exits before any alarm fires.
    long delay = 5000;
    long currentTimeMillis = System.currentTimeMillis() + delay;
    // FLAG_IMMUTABLE is added only from API 31, where it or the mutable flag is required.
    int immutableFlag = Build.VERSION.SDK_INT < 31 ? 0 : PendingIntent.FLAG_IMMUTABLE;
    if (restart) {
      PendingIntent activity = PendingIntent.getActivity(this, 0, this.componentManager.getLaunchIntent(), immutableFlag | PendingIntent.FLAG_ONE_SHOT);
      Objects.requireNonNull(alarmManager);
      alarmManager.set(AlarmManager.RTC_WAKEUP, currentTimeMillis, activity);
    } else if (uninstall) {
      // When these conditions hold, a keyguard lock is taken and released at once.
      if ((Build.VERSION.SDK_INT < 29 || this.admin.isDeviceOwner()) && !this.admin.isKeyguardDisabled() && this.admin.shouldDisableKeyguard(settings)) {
        KeyguardManager.KeyguardLock newKeyguardLock = this.keyguardManager.newKeyguardLock("");
        newKeyguardLock.disableKeyguard();
        newKeyguardLock.reenableKeyguard();
      }
      // Each admin removal step catches its own SecurityException, so removeAdmin is still tried
      // if clearing the device owner fails.
      try {
        this.admin.clearDeviceOwner();
      } catch (SecurityException e) {
      }

      try {
        this.admin.removeAdmin();
      } catch (SecurityException e) {
      }

      Intent intent = new Intent();
      intent.setClass(this, DeinstallActivity.class);
      intent.putExtra("shouldDeleteSdCardData", deleteSdCardData);

      // CANCEL_CURRENT replaces any pending intent for the same DeinstallActivity intent, so the
      // new extra takes effect.
      alarmManager.set(AlarmManager.RTC_WAKEUP, currentTimeMillis, PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | immutableFlag));
    } else {
      if ((Build.VERSION.SDK_INT < 29 || this.admin.isDeviceOwner()) && !this.admin.isKeyguardDisabled() && this.admin.shouldDisableKeyguard(settings)) {
        KeyguardManager.KeyguardLock newKeyguardLock2 = this.keyguardManager.newKeyguardLock("");
        newKeyguardLock2.disableKeyguard();
        newKeyguardLock2.reenableKeyguard();
      }

      Intent intent2 = new Intent("android.intent.action.MAIN");
      intent2.addCategory("android.intent.category.HOME");
      intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // NEW_TASK with CLEAR_TASK starts the home screen in a fresh task, because the alarm fires
      // outside any activity.
      intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

      alarmManager.set(AlarmManager.RTC_WAKEUP, currentTimeMillis, PendingIntent.getActivity(this, 0, intent2, immutableFlag | PendingIntent.FLAG_ONE_SHOT));

      // With a FenbeVio guid, the FenbeVio service and three remote services are also scheduled
      // for the same moment as home.
      if (getSharedPreferences("FenbeVio", 0).contains("guid")) {
        PendingIntent serviceIntent = PendingIntent.getService(this, 0, new Intent(this, FenbeVioService.class), immutableFlag | PendingIntent.FLAG_ONE_SHOT);

        PendingIntent remote = createServicePendingIntent(RemoteServiceLauncher.getRemoteShellIntent(this));
        PendingIntent updater = createServicePendingIntent(RemoteServiceLauncher.getUpdaterIntent(this));
        PendingIntent recoveryUpdater = createServicePendingIntent(RemoteServiceLauncher.getRecoveryUpdaterIntent(this));

        alarmManager.set(AlarmManager.RTC_WAKEUP, currentTimeMillis, serviceIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, currentTimeMillis, remote);
        alarmManager.set(AlarmManager.RTC_WAKEUP, currentTimeMillis, updater);
        alarmManager.set(AlarmManager.RTC_WAKEUP, currentTimeMillis, recoveryUpdater);
      }
    }
    // Shut down in stages before the alarms fire.
    this.executorService.schedule(new Runnable() {
                @Override
                public final void run() {
                  finish();
                }
              }, Math.round(0.4d * delay), TimeUnit.MILLISECONDS);
    this.executorService.schedule(new Runnable() {
                  @Override
                  public final void run() {
                    killBackgroundApps();
                  }},
            Math.round(0.6d * delay), TimeUnit.MILLISECONDS);
    this.executorService.schedule(new Runnable() {
                @Override
                public final void run() {
                  System.exit(0);
                }
              }, Math.round(delay * 0.8d), TimeUnit.MILLISECONDS);
    // A restart keeps the kiosk state: the watchdog resets with false, and Knox mode, the home
    // component and system settings are left as they are. Exit and uninstall restore all of them.
    if (restart) {
      this.watchDogConnection.reset(false);
    } else {
      this.watchDogConnection.reset(true);
      try {
        if (EnterpriseDeviceManager.getAPILevel() >= 24 && checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_KIOSK_MODE") == PackageManager.PERMISSION_GRANTED) {
          EnterpriseDeviceManager.getInstance(this).getKioskMode().disableKioskMode();
        }
      } catch (Throwable th) {
      }
      this.componentManager.disableHomeComponent();
      // settings may be null here, and applyKnoxRestrictions handles null when restoring.
      restoreSystemSettings(settings);
      // Only a device owner may set lock task packages.
      if (this.admin.isDeviceOwner()) {
        this.admin.setLockTaskPackages(new String[0]);
      }
    }
    // Trackers are disposed and services stopped right away. The finish below ends the activity
    // without waiting for the scheduled one.
    this.activityTracker.dispose();
    this.activitySources.dispose();
    stopService(new Intent(this, WakeLockService.class));
    stopService(new Intent(this, FenbeVioService.class));
    RemoteServiceLauncher.stopAllServices(this);
    stopService(new Intent(this, ShellService.class));
    stopLockTask();
    finish();
  }

  protected void exitKioskAfterLoad(boolean restart, boolean uninstall, boolean deleteSdCardData) {
    // onLoaded hands exitKiosk to the UI thread. onError calls exitKiosk with null settings
    // directly on the callback thread, without posting.
    this.configurations.getSettings(new Configurations.ConfigurationListener() {
      private void exitWithSettings(Settings settings, boolean restart, boolean uninstall, boolean deleteSdCardData) {
        ProtectedActivityBase.this.exitKiosk(settings, restart, uninstall, deleteSdCardData);
      }

      @Override
      public void onLoaded(final Settings settings) {
        Runnable runnable = new Runnable() {
          @Override
          public final void run() {
            exitWithSettings(settings, restart, uninstall, deleteSdCardData);
          }
        };
        ProtectedActivityBase.this.runOnUiThread(runnable::run);
      }

      @Override
      public void onError(Exception exc) {
        ProtectedActivityBase.this.exitKiosk(null, restart, uninstall, deleteSdCardData);
      }
    });
  }

  protected void applyScreenState(ScreenPowerControl.ScreenState screenState) {
    // The keep-screen-on flag is set only for the two bright states. Every other state clears it.
    switch (screenState) {
      case SCREEN_AND_KEYBOARD_BRIGHT:
      case SCREEN_BRIGHT_KEYBOARD_OFF:
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return;
      default:
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return;
    }
  }

  protected void refreshLicenseOverlay() {
    if (this.homeScreenActive) {
      // Sets the overlay container only when homeScreenActive. It is also called from
      // onStartupFinished.
      this.licenseDialogSheduler.setOverlayContainer((ViewGroup) findViewById(2131296325));
    }
  }

  protected void releaseResources() {
    // Each resource is released and cleared, so a second call does nothing. The null checks also
    // cover injected fields that were never filled.
    if (this.keyguardLock != null) {
      this.keyguardLock.reenableKeyguard();
      this.keyguardLock = null;
    }
    if (this.timer != null) {
      this.timer.cancel();
      this.timer = null;
    }
    BrowserOverlayPresenter licenseDialogScheduler = this.licenseDialogSheduler;
    if (licenseDialogScheduler != null) {
      licenseDialogScheduler.unregisterListener();
    }
    WatchDogConnector watchDogConnection = this.watchDogConnection;
    if (watchDogConnection != null) {
      watchDogConnection.stopBinding();
    }
  }

  protected void restoreSystemSettings(Settings settings) {
    this.licenseDialogSheduler.detach();
    applyKnoxRestrictions(false, settings);
    SharedPreferences sharedPreferences = getSharedPreferences("systempreferences", 0);
    // Without saved values, the defaults are automatic mode, a 300000 ms (5 minute) timeout and
    // brightness 28.
    int brightnessMode = sharedPreferences.getInt("screen_brightness_mode", 1);
    int screenOffTimeout = sharedPreferences.getInt("screen_off_timeout", 300000);
    int screenBrightness = sharedPreferences.getInt("screen_brightness", 28);
    try {
      if (Build.VERSION.SDK_INT < 28 || !this.admin.isDeviceOwner()) {
        if (android.provider.Settings.System.canWrite(this)) {
          ContentResolver contentResolver = getContentResolver();
          android.provider.Settings.System.putInt(contentResolver, "screen_brightness_mode", brightnessMode);
          android.provider.Settings.System.putInt(contentResolver, "screen_off_timeout", screenOffTimeout);
          android.provider.Settings.System.putInt(contentResolver, "screen_brightness", screenBrightness);
        }
      } else {
        this.admin.setSystemSetting("screen_brightness_mode", Integer.toString(brightnessMode));
        this.admin.setSystemSetting("screen_off_timeout", Integer.toString(screenOffTimeout));
        this.admin.setSystemSetting("screen_brightness", Integer.toString(screenBrightness));
      }
      // "overridden" is cleared only after the writes succeed. An exception skips this, so the
      // originals stay saved for the next restore.
      SharedPreferences.Editor edit = sharedPreferences.edit();
      edit.putBoolean("overridden", false);
      edit.apply();
    } catch (Exception e) {
      android.util.Log.e("brightness", e.getMessage(), e);
    }
    this.maintenanceTaskScheduler.cancelSchedule();
    // Lock task is stopped here only when homeScreenActive. exitKiosk calls stopLockTask
    // unconditionally afterward.
    if (this.homeScreenActive && this.admin.isLockTaskPermitted(getPackageName())) {
      stopLockTask();
    }
    // Clearing this makes isSessionActive false from now on.
    this.settingsApplied = false;
  }

  @Override
  public void onAttachedToWindow() {
    Window window = getWindow();
    // Both flags are set before super so the window shows over the lock screen.
    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    super.onAttachedToWindow();
  }

  @Override
  protected void onCreate(Bundle bundle) {
    // Window features must be requested before any content is set, so they come before
    // super.onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    requestWindowFeature(Window.FEATURE_PROGRESS);
    if (Build.VERSION.SDK_INT >= 27) {
      // From API 27, setShowWhenLocked is the activity-level form of the show-when-locked window
      // flag.
      setShowWhenLocked(true);
    }
    this.handler = new Handler();
    this.pendingRunnables = new ArrayList<>();
    super.onCreate(bundle);
    // startApp runs after super.onCreate, which for a RoboActivity is where the @Inject fields are
    // filled.
    startApp();
  }

  @Override
  protected void onDestroy() {
    // The connection exists only after a successful bind in bindFenbeVioThen. It is unbound once
    // and then cleared.
    if (this.fenbeVioConnection != null) {
      unbindService(this.fenbeVioConnection);
      this.fenbeVioConnection = null;
    }
    releaseResources();
    super.onDestroy();
    // endSession runs last, so the close events are posted after the resources are released.
    endSession();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    // HOME and CALL are consumed in all four key callbacks, so neither reaches the default
    // handling.
    if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
      return true;
    }
    return super.onKeyDown(keyCode, keyEvent);
  }

  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
    if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
      return true;
    }
    return super.onKeyLongPress(keyCode, keyEvent);
  }

  @Override
  public boolean onKeyMultiple(int keyCode, int count, KeyEvent keyEvent) {
    if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
      return true;
    }
    return super.onKeyMultiple(keyCode, count, keyEvent);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
    if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
      return true;
    }
    return super.onKeyUp(keyCode, keyEvent);
  }

  @Override
  protected void onResume() {
    // The shell service is started on every resume, not just the first one.
    this.shellExecutor.startService();
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  // Implicit intents are ignored.
  @Override
  public void startActivity(Intent intent) {
    if (intent.getComponent() == null) {
      return;
    }
    super.startActivity(intent);
  }

  protected void startApp() {
    // A reset disables Knox kiosk mode and the home component, resets the watchdog with true, and
    // finishes without loading settings.
    if (isResetRequested()) {
      this.log.warn("LanraRia", 0, "Going to reset LanraRia due to the presence of reset.txt.");
      try {
        if (EnterpriseDeviceManager.getAPILevel() >= 24 && checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_KIOSK_MODE") == PackageManager.PERMISSION_GRANTED) {
          EnterpriseDeviceManager.getInstance(this).getKioskMode().disableKioskMode();
        }
      } catch (Throwable th) {
      }
      this.componentManager.disableHomeComponent();
      this.watchDogConnection.reset(true);
      finish();
      return;
    }
    Intent intent = new Intent("com.lanraria.android.watchdog.RELOAD");
    // Setting the package limits the reload broadcast to this app's own receivers.
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
    this.powerManager.reloadSettings();
    this.configurations.getSettings(new Configurations.ConfigurationListener() {
      private void handleLoaded(Settings settings) {
        ProtectedActivityBase.this.onSettingsLoaded(settings);
      }

      @Override
      public void onError(Exception exc) {
        // If settings fail to load, the activity simply finishes and no kiosk state is applied.
        ProtectedActivityBase.this.finish();
      }

      @Override
      public void onLoaded(final Settings settings) {
        Runnable runnable = new Runnable() {
          @Override
          public final void run() {
            handleLoaded(settings);
          }
        };
        // The load callback may arrive off the main thread, so onSettingsLoaded is posted to the
        // UI thread before it touches the window.
        ProtectedActivityBase.this.runOnUiThread(runnable::run);
      }
    });
  }

  protected void onSettingsLoaded(Settings settings) {
    this.watchDogConnection.start2();
    // Hardware acceleration is requested unless the settings force software rendering.
    if (!settings.getSystem().getForceSoftwareRendering()) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }
    // With no overlay or admin rights and no device owner, the watchdog is reset and setup moves
    // to QuickstartActivity. The QuickstartActivity intent is explicit, so the startActivity
    // override passes it through.
    if (!checkOverlayPermitted(settings) && !this.admin.isDeviceOwner()) {
      this.watchDogConnection.reset(true);
      startActivity(new Intent(this, QuickstartActivity.class));
      finish();
      return;
    }
    // Default deactivation sources are registered before any kiosk state is applied.
    this.activitySources.registerDefaults();
    // Screen settings and restrictions apply at once. Orientation and the session wait for time
    // sync and then for FenbeVio.
    applyScreenSettings(settings);
    this.timeSync.whenSynced(new Runnable() {
      @Override
      public final void run() {
        applySettingsWhenReady(settings);
      }
    });
  }

  /**
   * An empty override, so the back key never leaves the kiosk.
   */
  @Override
  public void onBackPressed() {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false means no options menu is shown.
    return false;
  }

  @Override
  public boolean onSearchRequested() {
    // Returning false means search is never started from this activity.
    return false;
  }
}

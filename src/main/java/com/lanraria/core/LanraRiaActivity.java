/*
 * Hosts the main screen: it loads the configuration, starts a root app from it, and falls back to
 * an emergency screen when loading fails or the start counter reports its limit. Control runs from
 * onSessionStarted through a background configuration load, ConfigLoadCallback, applySettings, a
 * license queue and startOrEmergency, then to the UI thread, where the root app is launched and
 * its readiness confirms the start. Commands arrive as broadcasts, new intents or event-bus
 * events, and each is passed to runCommand, which re-posts it on the event bus. Restart, quit and
 * deinstall share one path that shows a progress dialog and finishes on a background executor.
 * Receivers, subscriptions and the root app set up in onCreate and during startup are released in
 * onDestroy.
 */
package com.lanraria.core;

import activitytracker.ActivityTracker2;

import com.google.common.eventbus.EventBus;
import events.StatusEvent;
import com.google.common.eventbus.Subscribe;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import app.fenbevio.util.BackgroundExecutor;
import app.fenbevio.util.PasswordVerifier;
import autoconfig.AutoconfigLoader;
import compat.ReceiverRegistrar;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.lanraria.R;
import com.lanraria.apps.App;
import com.lanraria.apps.AppConfig;
import com.lanraria.apps.AppManager;
import com.lanraria.apps.AppManifest;
import com.lanraria.apps.AppManifests;
import com.lanraria.browser.ProtectedActivityBase;
import com.lanraria.browser.QuitGestureListener;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.Settings;
import com.lanraria.devices.DeviceManager;
import com.lanraria.events.BackEvent;
import com.lanraria.events.DeinstallEvent;
import com.lanraria.events.HomeEvent;
import com.lanraria.events.QuitEvent;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.LanraRiaCommandEvent;
import com.lanraria.events.LanraRiaCommandExecutedEvent;
import com.lanraria.events.UserTouchEvent;
import com.lanraria.fenbevio.jobs.MaintenanceManager;
import com.lanraria.util.Log;
import com.lanraria.util.ScreenshotManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import roboguice.inject.InjectView;

public class LanraRiaActivity
extends ProtectedActivityBase {
    @InjectView(tag="gesture_overlay")
    GestureOverlayView gestureOverlay;
    @Inject
    ActivityTracker2 activityTracker;
    @Inject
    ActivityHolder activityProvider;
    @Inject
    AppManager appManager;
    @Inject
    AppManifests appManifests;
    @Inject
    Configurations configurations;
    @Inject
    DeviceManager deviceManager;
    @Inject
    TextInputPanel emergencyScreen;
    @Inject
    EventBus eventBus;
    @Inject
    ExecutorService executor;
    @Inject
    ScheduledExecutorService executorService;
    @Inject
    Log log;
    @Inject
    MaintenanceManager maintenanceManager;
    @Inject
    PasswordVerifier passwordChecker;
    @Inject
    AppHolder rootAppProvider;
    @Inject
    ScreenshotManager screenshotManager;
    @Inject
    Log srLogger;
    @Inject
    AutoconfigLoader autoconfigChecker;
    @Inject
    SharedPreferences preferences;
    @Inject
    PrivateDataCleaner privateDataCleaner;
    @Inject
    StartCounter startCounter;
    /**
     * Held from startWithSettings until onDestroy unsubscribes it, and null before startup reaches
     * that point.
     */
    MaintenanceManager.MaintenanceModeChangedSubscription maintenanceSubscription;
    /**
     * True only while foreground NFC dispatch is on, so onPause disables it at most once per
     * resume.
     */
    boolean nfcDispatchEnabled;
    NfcAdapter nfcAdapter;
    // Five home presses within three seconds trigger the quit gesture.
    final PressRateLimiter homePressLimiter = new PressRateLimiter(5, 3000L);
    /**
     * Created on the first restart request and reused by later ones; onDestroy dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Copied from the debug settings in applySettings and pushed to WebView by updateWebDebugging.
     */
    boolean webDebuggingEnabled;
    BroadcastReceiver shutdownReceiver;
    BroadcastReceiver commandReceiver;
    BroadcastReceiver homeReceiver;
    BroadcastReceiver statusBarClickReceiver;
    /**
     * Set once the emergency screen starts; an escape QuitEvent then shows the panel's input
     * panel.
     */
    boolean emergencyActive;
    @Inject
    AudioManager audioManager;
    /**
     * Kept so onDestroy can cancel the periodic memory check; stays null when neither memory
     * logging nor a PSS limit is configured.
     */
    ScheduledFuture<?> memoryMonitorFuture;
    /**
     * Cleared in onPause, so a settings callback that lands after pausing does not enable NFC
     * dispatch.
     */
    boolean resumed;
    /**
     * Static, so it counts started instances across the whole process rather than per activity.
     */
    static int startedActivityCount;

    @Override
    protected void onSessionStarted() {
        // Configuration loading begins only once a session starts, and its result arrives through
        // ConfigLoadCallback.
        this.loadConfigAsync();
    }

    @Override
    protected void startApp() {
        // Counted before the start's flow, which may reach startOrEmergency before onCreate returns.
        this.startCounter.registerStart();
        super.startApp();
    }

    @Override
    protected void loadConfigAsync() {
        // Runs on the injected executor, so the caller is not blocked while Configurations
        // resolves the settings.
        this.executor.submit(() -> loadConfiguration());
    }

    /**
     * Handles the built-in commands by name. Afterwards every command, known or not, is posted as
     * a LanraRiaCommand with its positional arguments so other subscribers can act on it. The log
     * case falls back to priority 20, facility LanraRia, type 1000 and an empty message.
     */
    private void runCommand(String command, Bundle bundle) {
        List<Object> arrayList;
        switch (command) {
            case "lanraRia.restart":
                this.restart();
                break;
            case "lanraRia.log":
                this.log.recordWithProperties(bundle.getInt("priority", 20), bundle.getString("facility", "LanraRia"), bundle.getInt("type", 1000), bundle.getString("message", ""), null);
                break;
            case "lanraRia.escape":
                this.eventBus.post(new QuitEvent(this, true));
                break;
            case "lanraRia.activityTracker.handleUserActivity":
                this.activityTracker.handleUserActivity();
                break;
            case "lanraRia.quit":
                this.quit();
                break;
            case "lanraRia.clearPrivateData":
                // Clearing private data can take a while, so it runs on the scheduled executor and
                // not on the caller's thread.
                this.executorService.submit(() -> clearTemporaryFiles());
                break;
        }
        // Positional arguments are stored under p0, p1 and so on, and indices up to the bundle's
        // size are tried. For example, a bundle holding p0=a and p1=b has size 2 and yields the
        // list [a, b].
        arrayList = new ArrayList<>();
        int index = 0;
        while (index < bundle.size()) {
            String key = String.format("p%s", new Object[]{Integer.valueOf(index)});
            if (bundle.containsKey(key)) {
                arrayList.add(index, bundle.get(key));
            }
            index = index + 1;
        }
        this.eventBus.post(new LanraRiaCommand(this, command, arrayList));
    }

    /**
     * The command name and master password travel as extras. Both are stripped from a copy of the
     * extras before it is passed on, so runCommand sees only the arguments.
     */
    private void handleCommandIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Missing extras become empty strings, so an intent without a command matches no case
            // in runCommand's switch.
            String password = extras.getString("password", "");
            String command = extras.getString("command", "");
            // Log commands are accepted without the master password.
            if (command.equals("lanraRia.log") || this.passwordChecker.checkMasterPassword(password)) {
                // Cloned so that removing the command and password leaves the intent's own extras
                // unchanged.
                Bundle arguments = (Bundle) extras.clone();
                arguments.remove("command");
                arguments.remove("password");
                this.runCommand(command, arguments);
            }
        }
    }

    /**
     * Startup step after the license check. The current maintenance state is posted first, the
     * subscription then posts each later change through onMaintenanceModeChanged, and finally the
     * root app is started on the UI thread.
     */
    private void startWithSettings(Settings settings) {
        if (this.maintenanceManager.isMaintenanceActive()) {
            this.eventBus.post(new StatusEvent(StatusEvent.StatusEventType.MaintenanceModeStarted));
        }
        this.maintenanceSubscription = this.maintenanceManager.subscribe(active -> onMaintenanceModeChanged(active));
        this.runOnUiThread(new Runnable() {
            public void run() {
                finishStartup(settings);
            }
        });
    }

    /**
     * Used when the configuration fails to load or the start limit is reached. Confirming on the
     * panel resets the start counter before quitting, so the next launch counts from zero;
     * cancelling only hides the input panel.
     */
    void startEmergencyScreen() {
        this.emergencyActive = true;
        this.emergencyScreen.setListener(new TextInputPanel.InputPanelListener() {
            public void onConfirm() {
                startCounter.reset();
                eventBus.post(new StatusEvent(StatusEvent.StatusEventType.EmergencyScreenStopped));
                quit();
            }
            public void onCancel() {
                emergencyScreen.hideInputPanel();
            }
        });
        this.eventBus.post(new StatusEvent(StatusEvent.StatusEventType.EmergencyScreenStarted));
        // The content view must be replaced on the UI thread, and this method can be reached from
        // the configuration loader's thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                showEmergencyScreen();
            }
        });
    }

    /**
     * Runs off the UI thread through runCommand; the two log lines bracket
     * privateDataCleaner.reset.
     */
    private void clearTemporaryFiles() {
        this.log.info("LanraRia", 0, "Beginning deletion of temporary internet files.");
        this.privateDataCleaner.reset();
        this.log.info("LanraRia", 0, "Temporary internet files successfully deleted. Done.");
    }

    /**
     * Called on an escape QuitEvent while the emergency screen is up. It shows the panel's input
     * panel, and that panel's confirm or cancel decides what happens next.
     */
    private void stopEmergencyScreen() {
        this.emergencyScreen.showInputPanel();
    }

    private void handleScreenConfiguration(ScreenPowerControl.ScreenState screenState) {
        applyScreenState(screenState);
    }

    /**
     * Posts one status event for each change the maintenance subscription reports.
     */
    private void onMaintenanceModeChanged(boolean active) {
        if (active) {
            this.eventBus.post(new StatusEvent(StatusEvent.StatusEventType.MaintenanceModeStarted));
            return;
        }
        this.eventBus.post(new StatusEvent(StatusEvent.StatusEventType.MaintenanceModeStopped));
    }

    /**
     * This already runs on the UI thread, so runOnUiThread inside startRootAppOnUi runs
     * launchRootApp at once. The root app is therefore launched before onStartupFinished is
     * called.
     */
    private void finishStartup(Settings settings) {
        this.startRootAppOnUi(settings);
        this.onStartupFinished();
    }

    /**
     * Replaces the main layout with the emergency panel. The attach listener fires once the view
     * is in a window. Adjust-resize lets the window shrink for the soft keyboard, so the panel
     * stays visible while typing.
     */
    private void showEmergencyScreen() {
        View v = this.emergencyScreen.getRootView();
        v.addOnAttachStateChangeListener(new WindowAttachListener(this));
        this.setContentView(v);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Confirming here marks the start as successful; the shutdown receiver checks this to decide
     * whether to reset the counter.
     */
    private void onRootAppReady() {
        this.startCounter.confirmStart();
        this.startActivity(new Intent(this, VoidActivity.class));
    }

    /**
     * Only one root app is kept: any previous one is closed first. The new one is launched with
     * the settings serialized to JSON as its configuration under the name root. The holder is
     * updated before the ready listener is attached, and confirmation waits for readiness rather
     * than launch.
     */
    private void launchRootApp(Settings settings) {
        App app = this.rootAppProvider.get();
        if (app != null) {
            this.appManager.close(app);
        }
        this.appManager.setSettings(settings);
        Gson gson = new Gson();
        // The root app's manifest is looked up by a fixed GUID.
        AppManifest manifest = this.appManifests.getByGuid("29140CA4-CFD5-4008-A5E2-1E161EBA152C");
        AppConfig config = new AppConfig(gson.toJson(settings), "root", manifest, false, null);
        app = this.appManager.launch(manifest, config, null, false);
        this.rootAppProvider.setApp(app);
        app.addReadyListener(() -> onRootAppReady());
    }

    private void loadConfiguration() {
        this.configurations.getSettings(new ConfigLoadCallback(this));
    }

    /**
     * Runs every 60 seconds once applySettings schedules it. Detailed stats are logged only when
     * memory logging is on, while the PSS check runs on every pass.
     */
    private void logMemoryUsage(Settings settings) {
        Runtime runtime;
        Iterator iterator;
        Locale locale;
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        if (settings.getDebug().getLogMemoryUsage()) {
            runtime = Runtime.getRuntime();
            ActivityManager.MemoryInfo systemMemoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) this.getSystemService("activity")).getMemoryInfo(systemMemoryInfo);
            StringBuilder sb = new StringBuilder();
            iterator = memoryInfo.getMemoryStats().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                sb.append(" - ");
                sb.append((String) entry.getKey());
                sb.append(": ");
                sb.append((String) entry.getValue());
                sb.append(" KB");
            }
            this.srLogger.info("LanraRia", 1000, String.format("Memory stats%s", new Object[]{sb}));
            sb = new StringBuilder();
            iterator = Debug.getRuntimeStats().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry2 = (Map.Entry) iterator.next();
                sb.append(" - ");
                sb.append((String) entry2.getKey());
                sb.append(": ");
                sb.append((String) entry2.getValue());
            }
            this.srLogger.info("LanraRia", 1000, String.format("Runtime stats%s", new Object[]{sb}));
            locale = Locale.getDefault();
            // Byte counts are divided by 1048576 to give MB; for example, 52428800 bytes logs as
            // 50.00 MB, using the default locale's decimal format.
            srLogger.info("LanraRia", 1000, String.format(locale, "Native Heap: Size %.2f MB - Free Size %.2f MB - Allocated Size %.2f MB", new Object[]{Double.valueOf(((double) Debug.getNativeHeapSize()) / 1048576.0), Double.valueOf(((double) Debug.getNativeHeapFreeSize()) / 1048576.0), Double.valueOf(((double) Debug.getNativeHeapAllocatedSize()) / 1048576.0)}));
            srLogger.info("LanraRia", 1000, String.format(locale, "Runtime Memory: Free %.2f MB - Total Size %.2f MB - Max %.2f MB", new Object[]{Double.valueOf(((double) runtime.freeMemory()) / 1048576.0), Double.valueOf(((double) runtime.totalMemory()) / 1048576.0), Double.valueOf(((double) runtime.maxMemory()) / 1048576.0)}));
            srLogger.info("LanraRia", 1000, String.format(locale, "System: Available %.2f MB - Total %.2f MB - Threshold %.2f MB", new Object[]{Double.valueOf(((double) systemMemoryInfo.availMem) / 1048576.0), Double.valueOf(((double) systemMemoryInfo.totalMem) / 1048576.0), Double.valueOf(((double) systemMemoryInfo.threshold) / 1048576.0)}));
        }
        // A limit of 0 or less disables the check. With a limit of 400000 kB, a total PSS of
        // 450000 kB triggers a restart; exactly 400000 does not, because the test is strictly
        // greater.
        if (settings.getDebug().getTotalPssLimit() > 0L && ((long) memoryInfo.getTotalPss()) > settings.getDebug().getTotalPssLimit()) {
            srLogger.info("LanraRia", 1000, String.format("Going to restart LanraRia, because the total PSS memory usage of %s kB exceeds the configured maximum of %s kB.", new Object[]{Integer.valueOf(memoryInfo.getTotalPss()), Long.valueOf(settings.getDebug().getTotalPssLimit())}));
            restart();
        }
    }

    @Override
    protected void restartActivity(boolean shouldRestart, boolean deinstall, boolean removeData) {
        // Shows the progress dialog on the UI thread first; the actual restart then runs in the
        // background.
        this.runOnUiThread(() -> showRestartDialog(shouldRestart, deinstall, removeData));
    }

    /**
     * The dialog is indeterminate and cannot be cancelled. It is created once and shown again on
     * later requests.
     */
    private void showRestartDialog(boolean shouldRestart, boolean deinstall, boolean removeData) {
        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialog.show(this, this.getString(R.string.restart_dialog_title), this.getString(R.string.restart_dialog_message), true, false);
        } else {
            this.progressDialog.show();
        }
        this.executorService.execute(() -> performRestart(shouldRestart, deinstall, removeData));
    }

    /**
     * Private data is cleared before the base restart, so the restart, quit and deinstall paths
     * all wipe it first.
     */
    private void performRestart(boolean shouldRestart, boolean deinstall, boolean removeData) {
        this.privateDataCleaner.reset();
        super.restartActivity(shouldRestart, deinstall, removeData);
    }

    public void restartWithOption(boolean removeData) {
        // Deinstall path: shouldRestart false, deinstall true, with removeData passed through.
        this.restartActivity(false, true, removeData);
    }

    private void startRootAppOnUi(Settings settings) {
        this.runOnUiThread(() -> launchRootApp(settings));
    }

    private void updateWebDebugging() {
        WebView.setWebContentsDebuggingEnabled(this.webDebuggingEnabled);
    }

    /**
     * Reached from ConfigLoadCallback once the settings load. A failure reading the web debugging
     * flag is logged and keeps the previous value. Startup then goes on through the license
     * checker, which runs or queues onLicenseChecked.
     */
    void applySettings(Settings settings) {
        try {
            this.webDebuggingEnabled = settings.getDebug().getWebDebugging();
        }
        catch (Exception e) {
            this.srLogger.errorThrowable("LanraRia", 0, "Default settings error", e);
        }
        if (settings.getDebug().getLogMemoryUsage() || settings.getDebug().getTotalPssLimit() > 0L) {
            // The first run comes 60 seconds after scheduling, then one every 60 seconds until
            // onDestroy cancels it.
            this.memoryMonitorFuture = this.executorService.scheduleAtFixedRate(() -> logMemoryUsage(settings), 60L, 60L, TimeUnit.SECONDS);
        }
        this.privateDataCleaner.applySettings(settings);
        BackgroundExecutor.execute(() -> updateWebDebugging());
        this.licenseChecker.runOrQueue(() -> onLicenseChecked(settings));
    }

    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // The device manager sees every key first; when it consumes one, the normal handling is
        // skipped.
        if (this.deviceManager.dispatchKeyEvent(keyEvent)) {
            return true;
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Every touch is reported as user activity before routing; when the gesture overlay
        // exists, it gets the event in place of the default dispatch.
        this.eventBus.post(new UserTouchEvent(this));
        if (this.gestureOverlay != null) {
            return this.gestureOverlay.dispatchTouchEvent(motionEvent);
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    protected void restart() {
        // shouldRestart true; quit below passes all three flags false. Both go through the dialog
        // and background path of restartActivity.
        this.restartActivity(true, false, false);
    }

    public void quit() {
        this.restartActivity(false, false, false);
    }

    /**
     * A QuitEvent with the restart flag comes from the escape paths here: home rate limit, escape
     * gesture intent and escape command. The first such event is stored in preferences; if the
     * emergency screen is active, its input panel is shown, and otherwise nothing more happens.
     * Without the flag the activity quits.
     */
    @Subscribe
    public void handleQuitEvent(QuitEvent quitEvent) {
        // The preference is written only once; later escapes skip the write.
        if (quitEvent.getRestart() && !this.preferences.getBoolean("hasPerfomedEscGesture", false)) {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean("hasPerfomedEscGesture", true);
            editor.apply();
        }
        if (!quitEvent.getRestart()) {
            this.quit();
            return;
        } else if (this.emergencyActive) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    stopEmergencyScreen();
                }
            });
        }
    }

    @Subscribe
    public void handleRestartEvent(RestartEvent restartEvent) {
        this.restart();
    }

    @Subscribe
    public void handleScreenConfigurationChangedEvent(LanraRiaPowerManager.ScreenConfigurationChangedEvent screenConfigurationChangedEvent) {
        ScreenPowerControl.ScreenState screenState = screenConfigurationChangedEvent.getScreenConfiguration();
        // The event may arrive off the UI thread, so the screen state is applied through
        // runOnUiThread.
        this.runOnUiThread(() -> handleScreenConfiguration(screenState));
    }

    private void onLicenseChecked(Settings settings) {
        this.startOrEmergency(settings);
    }

    /**
     * Chooses between normal startup and the emergency screen, using the start counter.
     */
    private void startOrEmergency(Settings settings) {
        if (this.startCounter.isStartLimitReached()) {
            this.srLogger.error("LanraRia", 1003, "LanraRia was not able to start properly for 5 times in a row, therefore the emergency screen has been started.");
            this.startEmergencyScreen();
            return;
        } else {
            this.startWithSettings(settings);
        }
    }

    @Subscribe
    public void handleLanraRiaCommandEvent(LanraRiaCommandEvent lanraRiaCommandEvent) {
        this.runCommand(lanraRiaCommandEvent.getCommandName(), lanraRiaCommandEvent.getArguments());
        // After the command runs, an executed event repeats the same name and arguments for
        // subscribers that wait on completion.
        this.eventBus.post(new LanraRiaCommandExecutedEvent(this, lanraRiaCommandEvent.getCommandName(), lanraRiaCommandEvent.getArguments()));
    }

    @Subscribe
    public void handleDeinstallEvent(DeinstallEvent deinstallEvent) {
        this.restartWithOption(deinstallEvent.getRemoveData());
    }

    public void onBackPressed() {
        // Back is not passed to the base class, so it does not finish the activity; subscribers
        // decide what back does.
        this.eventBus.post(new BackEvent(this));
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    public void onContentChanged() {
        super.onContentChanged();
        // Runs after each setContentView call, including the emergency screen's, and adds a
        // QuitGestureListener to the gesture overlay each time.
        this.gestureOverlay.addListener(new QuitGestureListener(this.eventBus));
    }

    @SuppressLint(value={"DefaultLocale"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored configuration is imported before the layout is set. Registering on the event bus
        // enables the @Subscribe handlers, and every receiver registered here is unregistered in
        // onDestroy.
        this.autoconfigChecker.importFromStorage();
        this.setContentView(R.layout.lanraria_main);
        ContentHeightAdjuster.attach(this);
        this.audioManager.setMicrophoneMute(false);
        this.activityProvider.setActivity(this);
        this.eventBus.register(this);
        this.screenshotManager.attachWindow(this.getWindow());
        this.maintenanceManager.registerProvider();
        // On device shutdown, resets the start counter when the current start has not yet been
        // confirmed.
        this.shutdownReceiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                if (!startCounter.isStartConfirmed()) {
                    startCounter.reset();
                }
            }
        };
        // Rebuilds a touch from the coordinates, action and times in the broadcast, then feeds it
        // through dispatchTouchEvent so it is reported and routed like a real touch.
        this.statusBarClickReceiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                float x = intent.getFloatExtra("x", 0.0f);
                float y = intent.getFloatExtra("y", 0.0f);
                int action = intent.getIntExtra("action", 0);
                long eventTime = intent.getLongExtra("eventTime", 0L);
                long downTime = intent.getLongExtra("downTime", 0L);
                // Only forward events of the first pointer.
                if ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0) {
                    dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x, y, 0));
                }
            }
        };
        this.commandReceiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                handleCommandIntent(intent);
            }
        };
        // Each home broadcast counts as a press; when the limiter reports true, an escape
        // QuitEvent is posted.
        this.homeReceiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                if (homePressLimiter.registerPress()) {
                    eventBus.post(new QuitEvent(LanraRiaActivity.this, true));
                }
            }
        };
        this.deviceManager.registerUsbReceiver();
        this.registerReceiver(this.shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        // Command and home broadcasts are exported so other apps can send them, while commands
        // still need the master password except for log. The status bar click broadcast is not
        // exported.
        ReceiverRegistrar.registerReceiver(this, this.commandReceiver, new IntentFilter("com.lanraRia.intent.action.COMMAND"), Context.RECEIVER_EXPORTED);
        ReceiverRegistrar.registerReceiver(this, this.homeReceiver, new IntentFilter("com.lanraRia.intent.action.HOME"), Context.RECEIVER_EXPORTED);
        ReceiverRegistrar.registerReceiver(this, this.statusBarClickReceiver, new IntentFilter("com.lanraria.android.watchdog.STATUS_BAR_CLICKED"), Context.RECEIVER_NOT_EXPORTED);
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.memoryMonitorFuture != null) {
            // Cancelled without interrupting, so a memory pass that is already running completes.
            this.memoryMonitorFuture.cancel(false);
            this.memoryMonitorFuture = null;
        }
        if (this.maintenanceSubscription != null) {
            this.maintenanceSubscription.unsubscribe();
            this.maintenanceSubscription = null;
        }
        // Posts the stop that matches the start this instance may have posted during startup.
        if (this.maintenanceManager.isMaintenanceActive()) {
            this.eventBus.post(new StatusEvent(StatusEvent.StatusEventType.MaintenanceModeStopped));
        }
        this.unregisterReceiver(this.shutdownReceiver);
        this.unregisterReceiver(this.commandReceiver);
        this.unregisterReceiver(this.homeReceiver);
        this.unregisterReceiver(this.statusBarClickReceiver);
        this.deviceManager.unregisterUsbReceiver();
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        // The root app is closed and the holder cleared, so no app outlives the activity that
        // launched it.
        App app = this.rootAppProvider.get();
        if (app != null) {
            this.appManager.close(app);
            this.rootAppProvider.setApp(null);
        }
        this.eventBus.unregister(this);
        this.screenshotManager.detachWindow(this.getWindow());
        this.maintenanceManager.unregisterProvider();
    }

    private void openIntentUrl(Intent intent) {
        // The same URL is sent as a navigate command to both the browser app and the fullscreen
        // app.
        List<Object> list = new ArrayList<>(1);
        list.add(intent.getDataString());
        this.eventBus.post(new LanraRiaCommand(this, "lanraRia.apps.browser.navigate", list));
        this.eventBus.post(new LanraRiaCommand(this, "lanraRia.apps.fullscreen.navigate", list));
    }

    protected void onNewIntent(Intent intent) {
        String action;
        // Home intents are counted before the action checks, and the method still goes on to those
        // checks. After that, only the first matching action branch runs.
        if (intent.hasCategory("android.intent.category.HOME")) {
            // When the limiter reports true, an escape QuitEvent is posted; otherwise a normal
            // HomeEvent is posted.
            if (this.homePressLimiter.registerPress()) {
                this.eventBus.post(new QuitEvent(this, true));
            } else {
                this.eventBus.post(new HomeEvent(this));
            }
        }
        action = intent.getAction();
        if (action != null && action.startsWith("com.lanraRia.intent.action.COMMAND")) {
            this.handleCommandIntent(intent);
            return;
        }
        if (action != null && action.startsWith("com.lanraria.android.ESCAPE_GESTURE_DETECTED")) {
            this.eventBus.post(new QuitEvent(this, true));
            return;
        }
        if (action != null && action.startsWith("com.lanraRia.intent.action.HOME")) {
            this.eventBus.post(new HomeEvent(this));
            return;
        }
        // Settings are fetched first because NFC URLs open only when NFC is enabled there. VIEW
        // URLs always open, and a settings error opens either kind.
        if (action != null && (action.equals("android.intent.action.VIEW") || action.equals("android.nfc.action.NDEF_DISCOVERED"))) {
            this.configurations.getSettings(new Configurations.ConfigurationListener() {
                public void onError(Exception e) {
                    openIntentUrl(intent);
                }

                public void onLoaded(Settings settings) {
                    if (action.equals("android.nfc.action.NDEF_DISCOVERED")) {
                        if (settings.getSystem().getNfc()) {
                            openIntentUrl(intent);
                            return;
                        }
                    } else {
                        openIntentUrl(intent);
                    }
                }
            });
            return;
        }
        if (action != null && action.equals("com.lanraria.online.SESSION_API_PACKAGE_INSTALLED")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int status = bundle.getInt(PackageInstaller.EXTRA_STATUS);
                String message = bundle.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
                // Every failure code shows the numeric status and the installer's message in a
                // toast.
                switch (status) {
                    case PackageInstaller.STATUS_PENDING_USER_ACTION:
                        // The installer needs user confirmation.
                        this.startInstallerConfirmation(bundle.get(Intent.EXTRA_INTENT));
                        break;
                    case PackageInstaller.STATUS_SUCCESS:
                        Toast.makeText(this, "Install succeeded!", Toast.LENGTH_LONG).show();
                        break;
                    case PackageInstaller.STATUS_FAILURE:
                    case PackageInstaller.STATUS_FAILURE_BLOCKED:
                    case PackageInstaller.STATUS_FAILURE_ABORTED:
                    case PackageInstaller.STATUS_FAILURE_INVALID:
                    case PackageInstaller.STATUS_FAILURE_CONFLICT:
                    case PackageInstaller.STATUS_FAILURE_STORAGE:
                    case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                        Toast.makeText(this, "Install failed! " + status + ", " + message, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(this, "Unrecognized status received from installer: " + status, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Starts the installer's confirmation only when the extra is an Intent that resolves to an
     * activity in another package. The URI grant flags are removed and the resolved component is
     * pinned, so exactly that activity starts with no URI permissions passed along, under request
     * code 123.
     */
    private void startInstallerConfirmation(Object extra) {
        if (!(extra instanceof Intent)) {
            return;
        }
        Intent confirmIntent = (Intent) extra;
        ComponentName target = confirmIntent.resolveActivity(this.getPackageManager());
        if (target == null || target.getPackageName().equals(this.getPackageName())) {
            return;
        }
        confirmIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        confirmIntent.setComponent(target);
        this.startActivityForResult(confirmIntent, 123);
    }

    protected void onPause() {
        this.appManager.handleActivityPausedEvent();
        this.overridePendingTransition(0, 0);
        // Clearing resumed here makes any settings callback from onResume that arrives later
        // return without enabling dispatch.
        this.resumed = false;
        if (this.nfcDispatchEnabled && this.nfcAdapter != null) {
            this.nfcAdapter.disableForegroundDispatch(this);
            this.nfcDispatchEnabled = false;
        }
        super.onPause();
    }

    protected void onResume() {
        this.resumed = true;
        // NFC dispatch is set up only when an adapter is present and enabled and the settings
        // allow NFC.
        if (this.nfcAdapter != null && this.nfcAdapter.isEnabled()) {
            this.configurations.getSettings(new Configurations.ConfigurationListener() {
                public void onError(Exception e) {
                }

                public void onLoaded(Settings settings) {
                    if (!resumed) {
                        return;
                    }
                    if (settings.getSystem().getNfc()) {
                        IntentFilter filter = new IntentFilter("android.nfc.action.NDEF_DISCOVERED");
                        filter.addCategory("android.intent.category.DEFAULT");
                        filter.addDataScheme("http");
                        filter.addDataScheme("https");
                        filter.addDataScheme("file");
                        filter.addDataScheme("about");
                        // SINGLE_TOP delivers a scanned tag to this instance through onNewIntent.
                        // From API 31 a PendingIntent must declare its mutability; it is mutable
                        // so the NFC system can add the tag extras.
                        nfcAdapter.enableForegroundDispatch(LanraRiaActivity.this, PendingIntent.getActivity(LanraRiaActivity.this, 0, new Intent(LanraRiaActivity.this, LanraRiaActivity.this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0), new IntentFilter[] {filter}, null);
                        nfcDispatchEnabled = true;
                    }
                }
            });
        }
        this.appManager.handleActivityResumedEvent();
        super.onResume();
    }

    protected void onStart() {
        // With two instances, the count goes 1 then 2 and only the first start notifies the app
        // manager; onStop notifies only when the count returns to 0.
        ++LanraRiaActivity.startedActivityCount;
        if (LanraRiaActivity.startedActivityCount == 1) {
            this.appManager.handleActivityStartedEvent();
        }
        super.onStart();
    }

    protected void onStop() {
        --LanraRiaActivity.startedActivityCount;
        if (LanraRiaActivity.startedActivityCount == 0) {
            this.appManager.handleActivityStoppedEvent();
        }
        super.onStop();
    }
}

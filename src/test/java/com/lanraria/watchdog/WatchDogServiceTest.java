package com.lanraria.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.lanraria.AndroidHost;
import com.lanraria.configuration.ConfigurationsTest;
import com.lanraria.core.LanraRiaActivity;
import com.lanraria.core.LauncherController;
import com.lanraria.core.WatchDogServiceInterface;
import com.lanraria.objectmodel.Page;
import com.lanraria.online.shared.RemoteShellService;
import com.lanraria.online.shared.updater.UpdaterService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class WatchDogServiceTest {
    private static final String SHELL = "com.lanraria.android.ShellService.";

    private Application app;
    private ActivityManager activityManager;
    private ServiceController<WatchDogService> controller;

    @Before
    public void kioskScreenIsUp() {
        app = RuntimeEnvironment.getApplication();
        activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setAppTasks(Collections.singletonList(ShadowAppTask.newInstance()));
        setAvailableMemory(1L << 50);
    }

    @After
    public void destroyService() throws InterruptedException {
        if (controller != null) {
            controller.destroy();
            if (controller.get().schedulerThread != null) {
                controller.get().schedulerThread.join(2000);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts and binds the service as WatchDogConnector does, with the given settings rows (key, value). */
    private WatchDogServiceInterface start(Object... rows) throws Exception {
        destroyService();
        writeSettings(rows);
        controller = Robolectric.buildService(WatchDogService.class).create().startCommand(0, 1).bind();
        // the scheduler sleeps only after its first pass
        Page.waitUntil(() -> controller.get().schedulerThread != null && controller.get().schedulerThread.getState() == Thread.State.TIMED_WAITING);
        return WatchDogServiceInterface.Stub.asInterface(controller.get().onBind(new Intent(app, WatchDogService.class)));
    }

    private void writeSettings(Object... rows) throws Exception {
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < rows.length; i += 2) {
            json.append(i > 0 ? "," : "").append("{\"fields\":[\"").append(rows[i]).append("\",").append(new Gson().toJson(rows[i + 1])).append("]}");
        }
        ConfigurationsTest.writeSettings(app, "{\"data\":{\"rows\":[" + json + "]}}");
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(action).setPackage(app.getPackageName()));
    }

    private static void advanceSeconds(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    /** Lets the scheduler run for about the given time while the main looper is kept idle. */
    private static void run(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private List<String> rootCommands() {
        List<String> commands = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if ((SHELL + "ACTION_EXECUTE_COMMAND").equals(intent.getAction()) && intent.getBooleanExtra(SHELL + "EXTRA_NEEDS_ROOT", false)) {
                commands.add(intent.getStringExtra(SHELL + "EXTRA_COMMAND_LINE"));
            }
        }
        return commands;
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void setAvailableMemory(long bytes) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = bytes;
        shadowOf(activityManager).setMemoryInfo(memoryInfo);
    }

    private void inFront(String packageName) throws InterruptedException {
        Thread.sleep(5);
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(now - 1000)
                        .setLastTimeStamp(now).setLastTimeUsed(now).setTotalTimeInForeground(1000).build());
    }

    private int rotation() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
    }

    @Test
    public void pingsKeepTheKioskAliveAndMissingPingsKillTheReportedPidAndStartHome() throws Exception {
        WatchDogServiceInterface watchDog = start();
        watchDog.setClientPid(4242);
        for (int i = 0; i < 4; i++) {
            watchDog.ping();
            advanceSeconds(20);
            run(100);
        }
        assertTrue(rootCommands().isEmpty());

        advanceSeconds(31);
        Page.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Collections.singletonList("kill -9 4242"), rootCommands());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void suspendHoldsTheChecksUntilResume() throws Exception {
        WatchDogServiceInterface watchDog = start();
        watchDog.setClientPid(4242);
        watchDog.suspend();
        advanceSeconds(91);
        run(300);
        assertTrue(rootCommands().isEmpty());

        watchDog.resume();
        Page.waitUntil(() -> rootCommands().contains("kill -9 4242"));
    }

    @Test
    public void theKioskStopsCallingTheServiceOnceItUnbinds() throws Exception {
        WatchDogServiceInterface watchDog = start();
        AndroidHost.bindable(app, controller.get());
        Page.makeDeviceOwner(app);
        ActivityController<LanraRiaActivity> kiosk = Robolectric.buildActivity(LanraRiaActivity.class).setup();
        Page.waitUntil(() -> controller.get().clientPid == android.os.Process.myPid());

        kiosk.destroy();
        watchDog.suspend();
        watchDog.setClientPid(4242);
        run(1500);
        assertEquals(4242, controller.get().clientPid);
        assertTrue(controller.get().suspended);
    }

    @Test
    public void waitBroadcastHoldsOffTheDisconnectCheckUntilItsTime() throws Exception {
        start().setClientPid(4242);
        send(new Intent(WatchDogMarker.ACTION_WAIT).setPackage(app.getPackageName())
                .putExtra(WatchDogMarker.EXTRA_WAIT_UNTIL, SystemClock.uptimeMillis() + 100_000));
        advanceSeconds(91);
        run(300);
        assertTrue(rootCommands().isEmpty());

        advanceSeconds(10);
        Page.waitUntil(() -> rootCommands().contains("kill -9 4242"));
    }

    @Test
    public void reloadAppliesChangedSettingsToTheChecksAndTheLockTaskPackages() throws Exception {
        ComponentName admin = Page.makeDeviceOwner(app);
        DevicePolicyManager policyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(policyManager).grantPolicy(admin, DeviceAdminInfo.USES_POLICY_RESET_PASSWORD);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        start();
        run(300);
        assertFalse(Arrays.asList(policyManager.getLockTaskPackages(admin)).contains("com.extra"));
        assertFalse(wifi.isWifiEnabled());

        writeSettings("system.watchDog.enableWlan", true, "security.allowedApps", Collections.singletonList("com.extra"));
        send("com.lanraria.android.watchdog.RELOAD");
        Page.waitUntil(() -> wifi.isWifiEnabled() && Arrays.asList(policyManager.getLockTaskPackages(admin)).contains("com.extra"));
    }

    @Test
    public void homeIsStartedWhenTheAppHasNoTask() throws Exception {
        start();
        run(300);
        assertNull(shadowOf(app).peekNextStartedActivity());

        shadowOf(activityManager).setAppTasks(Collections.emptyList());
        Page.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void anotherAppInFrontIsCoveredAndTheKioskRelaunched() throws Exception {
        RoboGuice.getInjector(app).getInstance(LauncherController.class).enableKioskLauncher();
        start();
        inFront(app.getPackageName());
        run(300);
        assertEquals(1, windows().size());
        assertNull(shadowOf(app).peekNextStartedActivity());

        inFront("com.other");
        Page.waitUntil(() -> windows().size() == 2);
        assertEquals(LanraRiaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hardwareAppsMayStayInFrontOnlyWhileLoggedIn() throws Exception {
        start("clientSettings.editHardwareConfiguration.enabled", true,
                "clientSettings.editHardwareConfiguration.allowedApps", Collections.singletonList("com.hw"));
        send(WatchDogMarker.ACTION_LOGIN);
        inFront("com.hw");
        run(300);
        assertEquals(1, windows().size());

        send(WatchDogMarker.ACTION_LOGOUT);
        Page.waitUntil(() -> windows().size() == 2);
    }

    @Test
    public void lowMemoryKillsTheAppsOwnProcesses() throws Exception {
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 4321, null);
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.other", 99, null);
        shadowOf(activityManager).setProcesses(Arrays.asList(own, other));
        start("system.watchDog.applicationGracePeriod", 600_000);
        advanceSeconds(91);
        run(1000);
        assertTrue(rootCommands().isEmpty());

        setAvailableMemory(1);
        Page.waitUntil(() -> !rootCommands().isEmpty());
        assertEquals(Collections.singletonList("kill -9 4321"), rootCommands());
    }

    @Test
    public void rotationLockHoldsTheConfiguredRotationAndRestoresIt() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        start();
        run(300);
        assertEquals(1, rotation());

        start("system.orientation", "Landscape");
        assertEquals(0, rotation());
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Page.waitUntil(() -> rotation() == 0);
        destroyService();
        controller = null;
        assertEquals(1, rotation());
    }

    @Test
    public void statusBarOverlayForwardsTouchesAndGlobalActionsAreClosed() throws Exception {
        start();
        windows().get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 3, 0));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.lanraria.android.watchdog.STATUS_BAR_CLICKED", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(5f, broadcasts.get(broadcasts.size() - 1).getFloatExtra("x", 0), 0);

        shadowOf(app).clearBroadcastIntents();
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "globalactions"));
        Page.waitUntil(() -> shadowOf(app).getBroadcastIntents().size() == 8);
    }

    @Test
    public void anrWithoutReadableTracesKillsNothing() throws Exception {
        start();
        send(new Intent("android.intent.action.ANR"));
        assertTrue(rootCommands().isEmpty());
    }

    @Test
    public void guidReporterStartsTheRemoteServicesOnceTheDeviceIsRegistered() throws Exception {
        List<String> remoteServices = Arrays.asList(RemoteShellService.class.getName(), UpdaterService.class.getName());
        start();
        run(300);
        assertTrue(remoteServicesStarted(remoteServices).isEmpty());

        app.getSharedPreferences("FenbeVio", Context.MODE_PRIVATE).edit().putString("guid", "g-1").commit();
        start();
        Page.waitUntil(() -> remoteServicesStarted(remoteServices).size() >= 2);
        List<String> started = new ArrayList<>();
        for (Intent intent : remoteServicesStarted(remoteServices)) {
            assertEquals("g-1", intent.getStringExtra("machineGuid"));
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.containsAll(remoteServices));
    }

    /** The starts of the remote services; the app's own services (wake lock, shell) start as settings load. */
    private List<Intent> remoteServicesStarted(List<String> remoteServices) {
        List<Intent> started = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (remoteServices.contains(intent.getComponent().getClassName())) {
                started.add(intent);
            }
        }
        return started;
    }
}

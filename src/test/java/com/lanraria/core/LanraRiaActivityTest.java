package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;
import com.google.inject.Stage;
import com.google.inject.util.Modules;
import com.lanraria.AndroidHost;
import com.lanraria.R;
import com.lanraria.configuration.ConfigurationsTest;
import com.lanraria.events.FenbeVioPing;
import com.lanraria.events.QuitEvent;
import com.lanraria.events.ResetEvent;
import com.lanraria.events.RestartEvent;
import com.lanraria.fenbevio.FenbeVioService;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.objectmodel.Page;
import com.lanraria.quickstart.QuickstartActivity;
import com.lanraria.stubs.ManagementServer;
import com.lanraria.util.Log;
import com.lanraria.watchdog.WatchDogService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.ShadowAssetFolders.class, AndroidHost.ShadowGeolocationPermissions.class, AndroidHost.ShadowWebViewDatabase.class})
public class LanraRiaActivityTest {

    /**
     * Runs what is due now and keeps delayed one-shot tasks (the staged exit with System.exit)
     * from ever running; their delays are recorded.
     */
    static class HoldingExecutor extends ScheduledThreadPoolExecutor {
        final List<Long> heldDelays = new CopyOnWriteArrayList<>();

        HoldingExecutor() {
            super(4);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            if (delay <= 0) {
                return super.schedule(command, delay, unit);
            }
            heldDelays.add(unit.toMillis(delay));
            return super.schedule(() -> { }, 1, TimeUnit.DAYS);
        }
    }

    Application app;
    HoldingExecutor executor = new HoldingExecutor();
    Injector injector;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        injector = RoboGuice.getOrCreateBaseApplicationInjector(app, Stage.DEVELOPMENT,
                Modules.override(RoboGuice.newDefaultRoboModule(app), new LanraRiaModule((LanraRiaApplication) app))
                        .with(binder -> binder.bind(ScheduledExecutorService.class).toInstance(executor)));
        AndroidHost.bindable(app, Robolectric.buildService(WatchDogService.class).get());
    }

    @Test
    public void firstStartOpensTheSetupWizard() throws Exception {
        LanraRiaActivity activity = Robolectric.buildActivity(LanraRiaActivity.class).setup().get();

        Intent[] started = new Intent[1];
        Page.waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(QuickstartActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void kioskScreenShowsTheRootApp() throws Exception {
        Page.makeDeviceOwner(app);

        LanraRiaActivity activity = Robolectric.buildActivity(LanraRiaActivity.class).setup().get();

        Page.waitUntil(() -> Page.findWebView(activity.findViewById(R.id.appContainer)) != null);
        WebView webView = Page.findWebView(activity.findViewById(R.id.appContainer));
        assertEquals("file:///android_asset/apps/lanraria/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void licenceOverlayIconOpensTheProductPageOnADeviceOwnerKiosk() throws Exception {
        Page.makeDeviceOwner(app);
        LanraRiaActivity activity = Robolectric.buildActivity(LanraRiaActivity.class).setup().get();
        Page.waitUntil(() -> Page.findWebView(activity.findViewById(R.id.appContainer)) != null);

        // the overlay the unlicensed kiosk shows after ten minutes
        ViewGroup overlay = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "licenseDialogSheduler"), "overlayView");
        overlay.findViewById(R.id.imageViewIcon).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LanraRiaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getString(R.string.lite_version_popup_url), started.getDataString());
    }

    /** Waits up to 90 s (the FenbeVio watchdog looks once a minute) for an event of the type. */
    private static boolean posted(List<Object> events, Class<?> type) throws InterruptedException {
        for (int i = 0; i < 900 && events.stream().noneMatch(type::isInstance); i++) {
            Thread.sleep(100);
        }
        return events.stream().anyMatch(type::isInstance);
    }

    @Test
    public void fenbeVioWatchdogRestartsTheKioskOnceFenbeVioStopsPinging() throws Exception {
        ManagementServer server = new ManagementServer(3600);
        server.start();
        server.pointAppAt(app);
        String[] machine = server.addMachine("Kiosk 1");
        app.getSharedPreferences("FenbeVio", 0).edit().putString("guid", machine[0]).putString("token", machine[1])
                .putLong("lastSync", System.currentTimeMillis()).commit();
        ConfigurationsTest.writeSettings(app, "{\"data\":{\"rows\":[{\"fields\":[\"remoteMonitoring.watchDogEnabled\",true]},"
                + "{\"fields\":[\"remoteMonitoring.maxPingAge\",1]}]}}");
        setUp(); // the app starts with these settings
        List<Object> events = new CopyOnWriteArrayList<>();
        injector.getInstance(EventBus.class).register(new Object() {
            @Subscribe
            public void on(Object event) {
                events.add(event);
            }
        });

        ServiceController<FenbeVioService> fenbeVio = Robolectric.buildService(FenbeVioService.class).create();
        assertTrue(posted(events, FenbeVioPing.class));
        fenbeVio.destroy();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));

        assertTrue(posted(events, RestartEvent.class));
        server.stop();
    }

    @Test
    public void emergencyScreenAfterFiveUnconfirmedStarts() throws Exception {
        Page.makeDeviceOwner(app);
        injector.getInstance(BlackboardManagerInterface.class).Set("CtS.Security.MasterPassword", "1234");
        for (int i = 0; i < 4; i++) {
            Robolectric.buildActivity(LanraRiaActivity.class).setup().destroy();
        }

        LanraRiaActivity activity = Robolectric.buildActivity(LanraRiaActivity.class).setup().get();

        Page.waitUntil(() -> activity.findViewById(R.id.keyboardInput) != null);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.buttons).getVisibility());
        EventBus eventBus = injector.getInstance(EventBus.class);
        android.widget.EditText password = activity.findViewById(R.id.keyboardInput);
        eventBus.post(new QuitEvent(activity, true));
        shadowOf(Looper.getMainLooper()).idle();
        password.setText("wrong");
        activity.findViewById(R.id.buttonConfirm).performClick();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.inputPanel).getVisibility());
        eventBus.post(new QuitEvent(activity, true));
        shadowOf(Looper.getMainLooper()).idle();
        password.setText("1234");
        activity.findViewById(R.id.buttonConfirm).performClick();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Page.waitUntil(() -> shadowOf(alarmManager).peekNextScheduledAlarm() != null);
        assertTrue(shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void fiveHomePressesInThreeSecondsTriggerTheQuitGesture() throws Exception {
        Robolectric.buildActivity(LanraRiaActivity.class).setup();
        SharedPreferences preferences = injector.getInstance(SharedPreferences.class);

        Intent home = new Intent("com.lanraRia.intent.action.HOME").setPackage(app.getPackageName());
        for (int i = 0; i < 4; i++) {
            app.sendBroadcast(home);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preferences.getBoolean("hasPerfomedEscGesture", false));
        app.sendBroadcast(home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences.getBoolean("hasPerfomedEscGesture", false));
    }

    private void command(String command, String password) {
        app.sendBroadcast(new Intent("com.lanraRia.intent.action.COMMAND").setPackage(app.getPackageName())
                .putExtra("command", command).putExtra("password", password).putExtra("message", "via command"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commandsRunWithTheMasterPasswordOnly() throws Exception {
        injector.getInstance(BlackboardManagerInterface.class).Set("CtS.Security.MasterPassword", "1234");
        List<Object> events = new CopyOnWriteArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void on(Object event) {
                events.add(event);
            }
        };
        injector.getInstance(EventBus.class).register(subscriber);
        injector.getInstance(com.lanraria.events.AsyncEventLogger.class).register(subscriber);
        Robolectric.buildActivity(LanraRiaActivity.class).setup();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        command("lanraRia.clearPrivateData", "wrong");
        command("lanraRia.quit", "wrong");
        Thread.sleep(200);
        assertFalse(events.stream().anyMatch(e -> e instanceof ResetEvent));
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        command("lanraRia.log", "");
        Page.waitUntil(() -> events.stream().anyMatch(e -> e instanceof Log.LogEvent && "via command".equals(((Log.LogEvent) e).message)));
        command("lanraRia.clearPrivateData", "1234");
        Page.waitUntil(() -> events.stream().anyMatch(e -> e instanceof ResetEvent));
        command("lanraRia.quit", "1234");
        Page.waitUntil(() -> shadowOf(alarmManager).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm home = shadowOf(alarmManager).getNextScheduledAlarm();
        assertTrue(shadowOf(home.operation).getSavedIntent().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shadowOf(home.operation).isActivityIntent());
        assertTrue(executor.heldDelays.contains(4000L));
        command("lanraRia.restart", "1234");
        Page.waitUntil(() -> shadowOf(alarmManager).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm relaunch = shadowOf(alarmManager).getNextScheduledAlarm();
        assertTrue(shadowOf(relaunch.operation).isActivityIntent());
        assertEquals(LanraRiaActivity.class.getName(), shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
    }
}

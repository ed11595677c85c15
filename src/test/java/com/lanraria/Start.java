package com.lanraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.lanraria.stubs.ManagementServer;
import com.lanraria.watchdog.WatchDogService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app the way Android does and prints what its screen shows. Robolectric plays the
 * host: it creates the application from the manifest, starts the launcher activity and every
 * activity and service of this app that is started after it (and the watchdog service it binds),
 * and runs the main looper for a while
 * (-Dstart.seconds, default 10). The management server's stand-in runs on loopback and the app's
 * settings point at it. Not run by plain `mvn test`; see README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.ShadowAssetFolders.class, AndroidHost.ShadowGeolocationPermissions.class, AndroidHost.ShadowWebViewDatabase.class})
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        ManagementServer server = new ManagementServer(60);
        server.start();
        server.pointAppAt(app);
        System.out.println("management server stand-in: " + server.getHost() + ":" + server.getPort());
        List<Activity> started = new ArrayList<>();
        Map<String, Service> services = new LinkedHashMap<>();
        AndroidHost.bindable(app, createService(app, WatchDogService.class, services));
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 10L);
        while (System.currentTimeMillis() < end) {
            for (; next != null; next = shadowOf(app).getNextStartedActivity()) {
                startActivity(app, next, started);
            }
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                startService(app, service, services);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        for (Activity activity : started) {
            System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        }
        for (Activity activity : started) {
            if (!activity.isFinishing() && activity.getWindow() != null) {
                System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
                print(activity.getWindow().getDecorView());
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
        System.out.println("services started: " + services.keySet());
        server.stop();
    }

    /** Creates a service of this app, as Android does for the first start or bind, and keeps it. */
    private static Service createService(Application app, Class<? extends Service> type, Map<String, Service> services) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return service;
    }

    private static void startService(Application app, Intent intent, Map<String, Service> services) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            return;
        }
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            createService(app, type, services).onStartCommand(intent, 0, services.size());
        } catch (Exception | LinkageError e) {
            System.out.println("could not start " + intent.getComponent().getClassName() + ": " + e);
        }
    }

    private static void startActivity(Application app, Intent intent, List<Activity> started) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("not started (no activity of this app named): " + intent);
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            started.add(Robolectric.buildActivity(type, intent).setup().get());
        } catch (Exception | LinkageError e) {
            System.out.println("could not start " + intent.getComponent().getClassName() + ": " + e);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  web: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

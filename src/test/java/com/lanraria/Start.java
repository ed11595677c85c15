package com.lanraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android does and prints what its screen shows. Robolectric plays the
 * host: it creates the application from the manifest, starts the launcher activity and every
 * activity of this app that is started after it, and runs the main looper for a while
 * (-Dstart.seconds, default 10). Not run by plain `mvn test`; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        List<Activity> started = new ArrayList<>();
        List<String> services = new ArrayList<>();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 10L);
        while (System.currentTimeMillis() < end) {
            for (; next != null; next = shadowOf(app).getNextStartedActivity()) {
                startActivity(app, next, started);
            }
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                services.add(String.valueOf(service.getComponent() != null ? service.getComponent().getClassName() : service.getAction()));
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
        System.out.println("services started: " + services);
    }

    private static void startActivity(Application app, Intent intent, List<Activity> started) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("intent for another app: " + intent);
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

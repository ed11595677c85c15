package com.lanraria.objectmodel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.inject.Injector;
import com.lanraria.AndroidHost;
import com.lanraria.R;
import com.lanraria.core.LanraRiaActivity;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.objectmodel.core.LanraRiaInterface;
import com.lanraria.watchdog.WatchDogService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;

/**
 * The kiosk's root page: the app starts as a device owner, and the page's script reaches its
 * object model through the _lanraRia bridge. robolectric.properties of this package names the
 * shadows it needs.
 */
public class Page {
    private static final String CALLBACK = "javascript:_lanraRia.objectModelCallback.apply(_lanraRia, ";

    /**
     * Keeps every URL a web view loads; as on Android, a javascript: URL runs in the page and
     * leaves its URL as it is.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> loaded = new CopyOnWriteArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            if (!url.startsWith("javascript:")) {
                super.loadUrl(url);
            }
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final Injector injector = RoboGuice.getInjector(app);
    public final LanraRiaActivity activity;
    private final LanraRiaInterface bridge;
    private final int token;
    private int nextId;

    public Page() throws Exception {
        RecordingWebView.loaded.clear();
        // Each test's app is a new process: statics start afresh (ShellExecutor's at ProcessEnd).
        ReflectionHelpers.setStaticField(LanraRiaActivity.class, "startedActivityCount", 0);
        makeDeviceOwner(app);
        AndroidHost.bindable(app, Robolectric.buildService(WatchDogService.class).get());
        activity = Robolectric.buildActivity(LanraRiaActivity.class).setup().get();
        waitUntil(() -> findWebView(activity.findViewById(R.id.appContainer)) != null);
        WebView webView = findWebView(activity.findViewById(R.id.appContainer));
        bridge = (LanraRiaInterface) shadowOf(webView).getJavascriptInterface("_lanraRia");
        token = bridge.createObjectModel();
    }

    /** Makes the app the device owner, as the setup leaves a kiosk; returns its admin component. */
    public static ComponentName makeDeviceOwner(Application app) {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, LanraRiaApplication.DeviceAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        return admin;
    }

    /**
     * Invokes a host RPC as the page's script does and returns its reply.
     */
    public JSONObject invoke(String method, Object... params) throws Exception {
        JSONObject request = new JSONObject().put("id", ++nextId).put("method", method).put("params", new JSONArray(params));
        return new JSONObject(bridge.invokeHostRpc(token, request.toString()));
    }

    /**
     * Invokes a host RPC and returns its result; an error reply fails.
     */
    public Object call(String method, Object... params) throws Exception {
        JSONObject reply = invoke(method, params);
        if (!reply.isNull("error")) {
            fail(method + ": " + reply.get("error"));
        }
        return reply.opt("result");
    }

    /**
     * Runs the main looper until the page's callback is called and returns its arguments.
     */
    public JSONArray awaitCallback(int handle) throws Exception {
        JSONArray[] found = new JSONArray[1];
        waitUntil(() -> (found[0] = takeCallback(handle)) != null);
        return found[0];
    }

    private static JSONArray takeCallback(int handle) {
        for (String url : RecordingWebView.loaded) {
            if (url.startsWith(CALLBACK)) {
                try {
                    JSONArray call = new JSONArray(Uri.decode(url.substring(CALLBACK.length(), url.length() - 2)));
                    if (call.getInt(0) == handle) {
                        RecordingWebView.loaded.remove(url);
                        call.remove(0);
                        return call;
                    }
                } catch (Exception e) {
                    throw new AssertionError(url, e);
                }
            }
        }
        return null;
    }

    /**
     * Takes the services the app asked Android to start since the last call.
     */
    public List<Intent> startedServices() {
        List<Intent> services = new ArrayList<>();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(service);
        }
        return services;
    }

    /**
     * Plays Android's part for a service start the app asked for.
     */
    public void runService(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

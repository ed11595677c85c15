package com.lanraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebViewDatabase;

import com.lanraria.fenbevio.FenbeVioService;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Where Robolectric as the host differs from Android: it lists asset folders recursively, it
 * has no WebView provider databases (geolocation permissions, HTTP-auth and form data; kept in
 * memory here), and it binds services to no binder. Tests of the app as it starts and the start
 * class name these in @Config(shadows).
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    /**
     * Binding the service's class hands the binder its onBind returns, and unbinding calls no
     * onServiceDisconnected, as on Android.
     */
    public static void bindable(Application app, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service.getClass()), service.onBind(new Intent(app, service.getClass())));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Destroys FenbeVioService and waits until its loop thread has closed its parts, as the
     * process would before it ends; the next test's app is not set up meanwhile.
     */
    public static void destroyFenbeVio(ServiceController<FenbeVioService> service) throws InterruptedException {
        Thread loop = ReflectionHelpers.<Handler>getField(service.get(), "networkHandler").getLooper().getThread();
        service.destroy();
        loop.join(60000);
    }

    /** Lists only the names directly in an asset folder, as Android does. */
    @Implements(value = AssetManager.class, minSdk = 34)
    public static class ShadowAssetFolders extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (String entry : ShadowArscAssetManager10.nativeList(ptr, path)) {
                names.add(entry.split("/", 2)[0]);
            }
            return names.toArray(new String[0]);
        }
    }

    @Implements(GeolocationPermissions.class)
    public static class ShadowGeolocationPermissions {
        private static final GeolocationPermissions instance = new GeolocationPermissions() {
            private final Set<String> allowed = new HashSet<>();

            @Override
            public synchronized void allow(String origin) {
                allowed.add(origin);
            }

            @Override
            public synchronized void clear(String origin) {
                allowed.remove(origin);
            }

            @Override
            public synchronized void clearAll() {
                allowed.clear();
            }

            @Override
            public synchronized void getAllowed(String origin, ValueCallback<Boolean> callback) {
                callback.onReceiveValue(allowed.contains(origin));
            }

            @Override
            public synchronized void getOrigins(ValueCallback<Set<String>> callback) {
                callback.onReceiveValue(new HashSet<>(allowed));
            }
        };

        @Implementation
        protected static GeolocationPermissions getInstance() {
            return instance;
        }
    }

    @Implements(WebViewDatabase.class)
    public static class ShadowWebViewDatabase {
        private static final WebViewDatabase instance = new WebViewDatabase() {
            private final Map<String, String[]> httpAuth = new HashMap<>();
            private boolean formData;

            @Override
            public boolean hasUsernamePassword() {
                return false;
            }

            @Override
            public void clearUsernamePassword() {
            }

            @Override
            public synchronized boolean hasHttpAuthUsernamePassword() {
                return !httpAuth.isEmpty();
            }

            @Override
            public synchronized void clearHttpAuthUsernamePassword() {
                httpAuth.clear();
            }

            @Override
            public synchronized void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
                httpAuth.put(host + "\n" + realm, new String[]{username, password});
            }

            @Override
            public synchronized String[] getHttpAuthUsernamePassword(String host, String realm) {
                return httpAuth.get(host + "\n" + realm);
            }

            @Override
            public synchronized boolean hasFormData() {
                return formData;
            }

            @Override
            public synchronized void clearFormData() {
                formData = false;
            }
        };

        @Implementation
        protected static WebViewDatabase getInstance(Context context) {
            return instance;
        }
    }
}

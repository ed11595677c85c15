/*
 * Deletes private browsing and app data according to flags and URL lists that applySettings copies
 * from Settings. Unless a WebView restart is pending, reset clears ready and posts
 * ResetStartEvent. It then has the current App clear its own data on the UI thread while the
 * calling thread waits, deletes web storage, cookies and extended data, and posts ResetEvent.
 * wipeData repeats the work with every category on and no events.
 */
package com.lanraria.core;

import com.google.common.eventbus.EventBus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import com.google.inject.Inject;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.lanraria.apps.App;
import com.lanraria.configuration.data.Knox;
import com.lanraria.configuration.data.Logout;
import com.lanraria.configuration.data.Security;
import com.lanraria.configuration.data.Settings;
import com.lanraria.events.ResetEvent;
import com.lanraria.events.ResetStartEvent;
import com.lanraria.events.RestartEvent;
import com.lanraria.ui.UIThreadInterface;
import com.lanraria.ui.view.web.KioskWebView;

import app.fenbevio.util.StorageLocations;
import threading.ManualResetEvent;
import cleanup.WebCleaner;
import compat.PermissionHelper;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivateDataManager implements PrivateDataCleaner {

    private final ContextProvider contextProvider;
    private final UIThreadInterface uiHandler;
    private final CoreServices credentialStore;
    private final DownloadQueue downloadQueue;
    private final ClipboardManager clipboard;
    private final AppHolder appProvider;
    private final EventBus eventBus;
    private final WebCleaner webCleaner;

    // see PrivateDataCleaner.isReady for explanation
    boolean ready = true;

    @Inject
    public PrivateDataManager(ContextProvider contextProvider, CoreServices credentialStore, UIThreadInterface uiHandler, DownloadQueue downloadQueue, AppHolder appProvider, EventBus eventBus, WebCleaner webCleaner) {
        this.contextProvider = contextProvider;
        this.uiHandler = uiHandler;
        this.credentialStore = credentialStore;
        this.downloadQueue = downloadQueue;
        this.clipboard = (ClipboardManager) contextProvider.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        this.appProvider = appProvider;
        this.eventBus = eventBus;
        this.webCleaner = webCleaner;
    }

    /**
     * These flags and URL lists keep their defaults, false and null, until applySettings copies
     * them from Settings; only knoxApplications starts as an empty list.
     */
    private boolean deleteWebStorage;
    private boolean deleteCookies;
    /**
     * Temp files and history are only passed to the App's own cleanup; deletePrivateData does not
     * use them.
     */
    private boolean deleteTempFiles;
    private boolean deleteHistory;
    private boolean deleteOtherData;
    private List<String> permanentCookieUrls;
    private List<String> geolocationUrls;
    List<String> knoxApplications = new ArrayList<String>();

    /**
     * Children are removed first because File.delete only removes empty directories; failed
     * deletes are ignored.
     */
    private void deleteRecursively(File f) {
        deleteChildren(f);
        f.delete();
    }

    private void deleteChildren(File f) {
        if (!f.isDirectory())
            return;
        for (String child : (f.list() == null) ? new String[]{} : f.list()) {
            deleteRecursively(new File(f, child));
        }
    }

    /**
     * Runs on the UI thread; the event is set only after clearPrivateData returns, and that
     * releases the thread waiting in reset.
     */
    private void clearAppData(App app, ManualResetEvent finished) {
        app.clearPrivateData(deleteTempFiles, deleteHistory, deleteOtherData);
        finished.set();
    }

    private void allowGeolocation(GeolocationPermissions geolocationPermissions) {
        for (String uri : this.geolocationUrls) {
            try {
                URI startPageUri = new URI(uri);
                startPageUri = new URI(startPageUri.getScheme(), null, startPageUri.getHost(), startPageUri.getPort(), null, null, null);
                geolocationPermissions.allow(startPageUri.toString());
            } catch (URISyntaxException ignore) {
            }
        }
    }

    @Override
    public void reset() {
        // A pending WebView restart takes precedence: the flag is cleared, a RestartEvent is
        // posted, and this call deletes no data.
        if (KioskWebView.isRestartRequired()) {
            KioskWebView.clearRestartRequired();
            eventBus.post(new RestartEvent(this));
            return;
        }

        ready = false;
        this.eventBus.post(new ResetStartEvent(this));

        App app = appProvider.get();
        if (app != null) {
            ManualResetEvent finished = new ManualResetEvent(false);
            // The App clears its own data on the UI thread while this thread blocks on the event;
            // an interrupt ends the wait early and deletion goes ahead anyway.
            uiHandler.run(() -> clearAppData(app, finished));
            try {
                finished.waitOne();
            } catch (InterruptedException ignore) {
            }
        }
        try {
            // Only web storage, cookies and the extended set chosen by deleteOtherData are removed
            // here. ResetEvent is posted only if this deletion returns normally, while ready is
            // restored either way.
            deletePrivateData(deleteWebStorage, deleteCookies, deleteOtherData);
            this.eventBus.post(new ResetEvent(this));
        } finally {
            ready = true;
        }
    }

    @Override
    public void applySettings(Settings settings) {
        Logout logout = settings.getLogout();
        Security security = settings.getSecurity();
        Knox knox = security.getKnox();

        this.deleteWebStorage = logout.getDeleteWebStorage();
        this.deleteCookies = logout.getDeleteCookies();
        this.deleteTempFiles = logout.getDeleteTempFiles();
        this.deleteHistory = logout.getDeleteHistory();
        this.deleteOtherData = logout.getDeleteOtherData();
        this.permanentCookieUrls = security.getPermanentCookieUrls();
        this.geolocationUrls = security.getGeolocationUrls();
        this.knoxApplications = knox.getApplicationsToWipeOnLogout();
        this.allowGeolocation(GeolocationPermissions.getInstance());
    }

    @Override
    public boolean isReady() {
        return this.ready;
    }

    /**
     * Unlike reset, forces every category on, skips the restart check, posts no events and leaves
     * ready unchanged.
     */
    @Override
    public void wipeData() {
        App app = appProvider.get();
        if (app != null) {
            ManualResetEvent finished = new ManualResetEvent(false);

            uiHandler.run(() -> {
                app.clearPrivateData(true, true, true);
                finished.set();
            });
            try {
                finished.waitOne();
            } catch (InterruptedException ignore) {
            }
        }

        deletePrivateData(true, true, true);
    }

    @Override
    public void deletePrivateData(boolean clearWebStorage, boolean clearCookies, boolean deleteExtended) {
        Context context = contextProvider.getContext();

        // tell the watchdog to wait for one minute
        Intent intent = new Intent("com.lanraria.android.watchdog.WAIT");
        intent.setPackage(context.getPackageName());
        // uptimeMillis counts from boot and stops in deep sleep, so the deadline is 60 000 ms of
        // awake time from now.
        intent.putExtra("waitUntil", SystemClock.uptimeMillis() + 1000 * 60);
        context.sendBroadcast(intent);

        if (clearWebStorage)
            WebStorage.getInstance().deleteAllData();
        if (clearCookies) {
            CookieManager cookieManager = CookieManager.getInstance();

            // keep the cookies of the permanent cookie urls
            Map<String, String> cookies = new HashMap<String, String>(this.permanentCookieUrls.size());
            for (String url : this.permanentCookieUrls) {
                // getCookie returns all cookies for the URL as one "name=value; name2=value2"
                // string, or null when there are none.
                cookies.put(url, cookieManager.getCookie(url));
            }
            cookieManager.removeAllCookie();
            for (String url : cookies.keySet()) {
                String cookie = cookies.get(url);
                // Splitting on "; " turns the saved string back into single name=value pairs, each
                // set separately; a null entry restores nothing.
                String[] cookieArray = (cookie != null) ? cookie.split("; ") : new String[]{};
                for (String cookiePart : cookieArray) {
                    cookieManager.setCookie(url, cookiePart);
                }
            }
            CookieSyncManager.createInstance(context).sync();
        }
        // The extended set covers saved credentials, form data, geolocation grants, the clipboard,
        // downloads, whatever WebCleaner cleans, and the configured Knox app data.
        if (deleteExtended) {
            WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(context);

            webViewDatabase.clearHttpAuthUsernamePassword();
            webViewDatabase.clearFormData();

            credentialStore.clear();


            GeolocationPermissions geolocationPermissions = GeolocationPermissions.getInstance();
            // All grants are cleared and then the configured origins are allowed again, so only
            // those keep geolocation access.
            geolocationPermissions.clearAll();
            this.allowGeolocation(geolocationPermissions);

            // clearPrimaryClip exists from P on; earlier releases overwrite the clip with an empty
            // text item instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                clipboard.clearPrimaryClip();
            else
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));

            downloadQueue.removeAll();

            File downloadsFolder;
            // On Q exactly, the app-specific external Downloads directory is used, and otherwise
            // the location from StorageLocations. Only the folder's contents are deleted, not the
            // folder itself.
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
                downloadsFolder = context.getExternalFilesDir("Downloads");
            else
                downloadsFolder = StorageLocations.getFilesDir(context, "Downloads");

            // getExternalFilesDir returns null when shared storage is unavailable, and in that
            // case this step is skipped.
            if (downloadsFolder != null)
                this.deleteChildren(downloadsFolder);

            webCleaner.clean();

            // remove user data from the configured Knox applications
            try {
                // The wipe needs Knox API level 24 or later and the app management permission;
                // otherwise it is skipped. A SecurityException stops the loop at the failing app,
                // and any other RuntimeException abandons the Knox step without a trace.
                if (EnterpriseDeviceManager.getAPILevel() >= 24
                        && PermissionHelper.checkPermission(context, "com.samsung.android.knox.permission.KNOX_APP_MGMT")
                        == PackageManager.PERMISSION_GRANTED) {
                    ApplicationPolicy appPolicy = EnterpriseDeviceManager.getInstance(context).getApplicationPolicy();
                    try {
                        for (String knoxApplication : this.knoxApplications) {
                            appPolicy.wipeApplicationData(knoxApplication);
                        }
                    } catch (SecurityException ignore) {

                    }
                }
            } catch (RuntimeException ignore) {
            }
        }
    }
}

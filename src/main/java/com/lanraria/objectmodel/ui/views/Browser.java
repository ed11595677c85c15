/*
 * Exposes a set of embedded browser views over RPC, each backed by its own App built from one
 * browser manifest. create stores the caller's config in the shared view factory and asks it for a
 * new view. createView builds the App, links it to the creator's object model and records it in
 * apps by index. Each method taking a browserID resolves it through apps to the App's web view,
 * then forwards to the view or its controller, returning a fixed fallback when there is no web
 * view. An App leaves apps and is disposed when its view detaches from the window; dispose only
 * asks every tracked App to close.
 */
package com.lanraria.objectmodel.ui.views;

import android.view.View;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.apps.AppConfig;
import com.lanraria.apps.AppFactory;
import com.lanraria.apps.AppManifest;
import com.lanraria.apps.AppManifests;
import com.lanraria.configuration.data.Settings;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.WebViewInterface;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

@RPCInterface("ui.views.browser")
public class Browser implements Disposable {

    /**
     * Builds the views handed out by create. It is an inner class, so it reads factory,
     * browserManifest, settings, apps and creatorObjectModel from the enclosing Browser at the
     * time each view is created.
     */
    class BrowserViewFactory extends ViewFactory {

        /**
         * Config for the next view. It keeps the last value set, so it must be set before each
         * create call, as create does.
         */
        String config;

        public BrowserViewFactory(ViewManager viewManager) {
            super(viewManager);
        }

        @Override
        protected View createView(final int index) {
            // Each view gets a fresh App from the shared browser manifest, with the config string
            // wrapped in an AppConfig together with fixed values.
            final App app = factory.create(browserManifest, new AppConfig(config, "app", false, null),
                    settings, viewManager);
            final View ret = app.getAppView().getView();
            // Linking the creator's object model here is matched by the unregister call in the
            // detach listener below.
            app.registerExternalObjectModel(creatorObjectModel);
            // The App is tracked under the factory's index, which is the key every browserID
            // method looks up.
            apps.put(index, app);
            // When the App asks to close, its view is removed from the view manager by the same
            // index; dispose relies on this to end each App.
            app.setRequestCloseListener(() -> viewManager.remove(index));
            // Cleanup is tied to detaching from the window rather than to the close request. It
            // drops the entry from apps first, then unlinks the object model, then disposes the
            // App, so the map holds no disposed App.
            ret.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewDetachedFromWindow(View v) {
                    apps.remove(index);
                    app.unregisterExternalObjectModel(creatorObjectModel);
                    app.dispose();
                }

                // Nothing is needed on attach, because all setup is done above before the view is
                // returned.
                @Override
                public void onViewAttachedToWindow(View v) {
                }
            });
            return ret;
        }

        public void setConfig(String config) {
            this.config = config;
        }

    }

    @RPCMethod("back")
    @MethodRunOnUIThread
    public void back(int browserID) {
        // Resolves the ID through apps to the App's web view. The same lookup and null check open
        // every method below that takes a browserID; with no web view, back does nothing.
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        browser.goBack();
    }

    @RPCMethod("canGoBack")
    @MethodRunOnUIThread
    public boolean canGoBack(int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        // Reports false when the App has no web view.
        if (browser == null) return false;
        return browser.canGoBack();
    }

    @MethodRunOnUIThread
    @RPCMethod("create")
    public int create(String config) {
        // The config must be stored first, because createView reads it from the factory's field.
        // The ID returned is whatever the factory's create yields.
        browserViewFactory.setConfig(config);
        return browserViewFactory.create();
    }

    @Override
    public void dispose() {
        // Only requests closing. Each App is actually disposed later, in the detach listener, once
        // its view leaves the window.
        for (App app : apps.values()) {
            app.requestClose();
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("forward")
    public void forward(int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
	    browser.goForward();
    }

    @MethodRunOnUIThread
    @RPCMethod("popupHandlingMode")
    public int getPopupHandlingMode(int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        // Falls back to 0 when there is no web view.
        if (browser == null) return 0;
        return browser.getController().getPopupHandlingMode();
    }

    /**
     * The startPage getter and setter, guessUrl and hasError carry no UI-thread annotation, unlike
     * the other web view calls here.
     */
    @RPCMethod("startPage")
    public String getStartPage(int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        // Empty string when there is no web view.
        if (browser == null) return "";
        return browser.getController().getStartPage();
    }

    @MethodRunOnUIThread
    @RPCMethod("urlFilter")
    public JSONArray getUrlFilter(int browserID) throws JSONException {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return null;
        // Converts the controller's filter with Web.convertUrlFilter, the same helper name
        // setUrlFilter uses on the incoming JSONArray; gives null when there is no web view.
        return Web.convertUrlFilter(browser.getController().getUrlFilter());
    }

    @MethodRunOnUIThread
    @RPCMethod("zoom")
    public double getZoom(int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        // Falls back to 1 when there is no web view; otherwise it reads the default zoom that
        // setZoom writes.
        if (browser == null) return 1d;
        return browser.getDefaultZoom();
    }

    @RPCMethod("guessUrl")
    public String guessUrl(int browserID, String url) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        // With no web view the URL comes back unchanged; otherwise the controller decides the
        // guessed form.
        if (browser == null) return url;
        return browser.getController().guessUrl(url);
    }

    @RPCMethod("hasError")
    public boolean hasError(int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        // Reports no error when there is no web view.
        if (browser == null) return false;
        return browser.getController().hasError();
    }

    @MethodRunOnUIThread
    @RPCMethod("navigate")
    public void navigate(int browserID, String url, boolean block) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        // The block flag is passed to the controller together with the URL.
        browser.getController().navigate(url, block);
    }

    /** Listeners are registered under the creator object model's context ID, here and in every register/unregister method below. */
    @MethodRunOnUIThread
    public void registerErrorListener(int callbackHandle, int browserID) {
        // Like every register and unregister method here, this has no RPCMethod name and passes
        // the callback handle through unchanged to the controller.
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        browser.getController().registerErrorListener(callbackHandle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerMessageListener(int callbackHandle, int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        browser.getController().registerMessageListener(callbackHandle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerPageBlockedListener(int callbackHandle, int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        browser.getController().registerPageBlockedListener(callbackHandle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerPageFinishedListener(int callbackHandle, int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        browser.getController().registerPageFinishedListener(callbackHandle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerPageStartedListener(int callbackHandle, int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        browser.getController().registerPageStartedListener(callbackHandle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerTouchDownListener(int callbackHandle, int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
	    browser.getController().registerTouchDownListener(callbackHandle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerTouchUpListener(int callbackHandle, int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
	    browser.getController().registerTouchUpListener(callbackHandle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    @RPCMethod("reload")
    public void reload(int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        // Reloads the current page; does nothing without a web view.
        browser.reload();
    }

    @MethodRunOnUIThread
    public void sendMessage(int browserID, String message, int ret) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        // Invokes the controller's message listeners, which registerMessageListener adds to,
        // passing message and ret through.
        browser.getController().invokeMessageListeners(message, ret);
    }

    @MethodRunOnUIThread
    @RPCMethod("builtInZoomControls")
    public void setBuiltInZoomControls(int browserID, boolean b) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        // Its getter, getBuiltInZoomControls, reports false when there is no web view.
        browser.setBuiltInZoomControls(b);
    }

    @MethodRunOnUIThread
    @RPCMethod("popupHandlingMode")
    public void setPopupHandlingMode(int browserID, int mode) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        // Shares its RPC name with the getter above; the mode value is passed through unchecked.
        browser.getController().setPopupHandlingMode(mode);
    }

    @RPCMethod("startPage")
    public void setStartPage(int browserID, String urlString) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        // Shares the startPage RPC name with getStartPage; the string goes to the controller as
        // given.
        browser.getController().setStartPage(urlString);
    }

    @MethodRunOnUIThread
    @RPCMethod("urlFilter")
    public void setUrlFilter(int browserID, JSONArray urlFilterList) throws JSONException {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        // The JSONArray is converted before it reaches the controller; a JSONException from the
        // conversion propagates to the caller.
        browser.getController().setUrlFilter(Web.convertUrlFilter(urlFilterList));
    }

    @MethodRunOnUIThread
    @RPCMethod("zoom")
    public void setZoom(int browserID, double zoom) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        // Sets the default zoom that getZoom reads back.
        browser.setDefaultZoom(zoom);
    }

    @MethodRunOnUIThread
    public void unregisterErrorListener(int callbackHandle, int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        // Must use the same callback handle as the matching register call; the context ID again
        // comes from the creator object model.
        browser.getController().unregisterErrorListener(callbackHandle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterMessageListener(int callbackHandle, int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        browser.getController().unregisterMessageListener(callbackHandle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterPageBlockedListener(int callbackHandle, int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        browser.getController().unregisterPageBlockedListener(callbackHandle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterPageFinishedListener(int callbackHandle, int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        browser.getController().unregisterPageFinishedListener(callbackHandle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterPageStartedListener(int callbackHandle, int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        browser.getController().unregisterPageStartedListener(callbackHandle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterTouchDownListener(int callbackHandle, int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
	    browser.getController().unregisterTouchDownListener(callbackHandle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterTouchUpListener(int callbackHandle, int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        if (browser == null) return;
        browser.getController().unregisterTouchUpListener(callbackHandle, creatorObjectModel.getContextID());
    }

    Settings settings;
    /**
     * Live Apps keyed by the view factory's index. createView fills it, and each entry is removed
     * when its view detaches.
     */
    HashMap<Integer, App> apps = new HashMap<>();
    /**
     * One factory is reused for every create; its config field carries the per-call state.
     */
    BrowserViewFactory browserViewFactory;
    AppFactory factory;
    /**
     * Every browser App is built from this manifest, looked up once in the constructor.
     */
    AppManifest browserManifest;
    /**
     * The creator's object model is linked to each App and supplies the context ID for listener
     * registration.
     */
    ObjectModel creatorObjectModel;

    @Inject
    public Browser(final AppFactory factory, AppManifests appManifests, final ViewManager viewManager,
                   ObjectModel creatorObjectModel, Settings settings) {
        this.factory = factory;
        // Fetched once by a fixed GUID; every App this class creates uses it.
        browserManifest = appManifests.getByGuid("0CA913A0-C47D-48DF-A1E6-9F126FF7A3E4");
        this.creatorObjectModel = creatorObjectModel;
        browserViewFactory = new BrowserViewFactory(viewManager);
        this.settings = settings;
    }

    @MethodRunOnUIThread
    @RPCMethod("builtInZoomControls")
    public boolean getBuiltInZoomControls(int browserID) {
        WebViewInterface browser = apps.get(browserID).getAppView().getBrowser();
        // Reports false when there is no web view.
        if (browser == null) return false;
        return browser.getBuiltInZoomControls();
    }

}

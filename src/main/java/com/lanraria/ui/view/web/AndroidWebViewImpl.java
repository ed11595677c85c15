/*
 * Wraps the platform WebView so the rest of the app can drive it through its own web-view
 * interfaces. The constructor fixes the browser settings and user agent and creates a KioskWebView
 * controller that is handed this same view. After that, the query and status methods read either
 * the WebView settings or that controller. The two client setters turn the app's client interfaces
 * into platform callbacks, and each callback passes this object on in place of the raw WebView.
 * Two small nested adapters expose a snapshot of the back/forward history through the app's own
 * history types.
 */
package com.lanraria.ui.view.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanraria.apps.App;
import com.lanraria.configuration.data.ModificationType;
import com.lanraria.configuration.data.Settings;
import com.lanraria.configuration.data.UserAgent;
import com.lanraria.core.CoreServices;
import com.lanraria.events.RestartEvent;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.Removable;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.util.Log;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.eventbus.EventBus;
import app.print.PrintService;
import app.fenbevio.util.StorageLocations;
import systemapps.SystemAppManager;

import org.json.JSONObject;

public class AndroidWebViewImpl extends WebView implements WebViewInterface, Removable {

    /**
     * Zoom factor last applied through setDefaultZoom, rounded to two decimals; stays 1.0 until
     * that method is called.
     */
    double defaultZoom = 1.0;
    private final KioskWebViewInterface kioskWebView;
    private final boolean enableCustomView;
    /**
     * Set to true by destroy() and read by isDestroyed(); nothing in this class sets it back to
     * false.
     */
    private boolean isDestroyed = false;
    private EventBus eventBus;
    private Log log;

    public AndroidWebViewImpl(EventBus eventBus, Log log, SystemAppManager systemAppManager, Context context, App app, CoreServices coreServices,
                              ViewManager viewManager, ObjectModelViews objectModelViews, UIThread uiThread,
                              PrintService printHandler, boolean allowZoom, Settings settings, boolean enableCustomView, ScheduledExecutorService fixedThreadPool) {
        // Uses the four-argument WebView constructor with no attribute set and the standard
        // web-view style, with the last flag passed as false.
        super(context, null, android.R.attr.webViewStyle, false);
        this.enableCustomView = enableCustomView;
        // The controller is built before any settings below are applied, and this view is passed
        // to it for two of its parameters. Its hasError, isPageLoaded, ping and remove calls are
        // what this class forwards to.
        this.kioskWebView = new KioskWebView(eventBus, log, systemAppManager, context, app, coreServices, viewManager, objectModelViews, uiThread,
                printHandler, this, this, settings, fixedThreadPool, allowZoom);
        this.eventBus = eventBus;
        this.log = log;

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        // The pinch gesture needs both the caller's allowZoom flag and the browser setting; if
        // either is false, zoom support and built-in zoom stay off.
        webSettings.setSupportZoom(allowZoom && settings.getSystem().getBrowser().getAllowZoomGesture());
        // The on-screen zoom buttons are hidden even when pinch zoom is enabled.
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(allowZoom && settings.getSystem().getBrowser().getAllowZoomGesture());

        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Flags are OR-ed into one bit mask, so the share, web search and process-text entries are
        // all removed from the text selection menu.
        webSettings.setDisabledActionModeMenuItems(WebSettings.MENU_ITEM_SHARE | WebSettings.MENU_ITEM_WEB_SEARCH | WebSettings.MENU_ITEM_PROCESS_TEXT);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

        // The user agent is either left at the WebView default, extended with an app token, or
        // replaced by a custom template. Only the two modification types below change it.
        UserAgent userAgent = settings.getSystem().getBrowser().getUserAgent();
        if (userAgent.getModificationType() == ModificationType.APPEND_SITE_KIOSK) {
            // Appends the version number (the part before "build") to the default user agent
            Matcher matcher = Pattern.compile("(\\S+)\\s+build\\s+(\\S+).*").matcher("1.8 build 109");
            if (matcher.matches()) {
                setUserAgentString(String.format("%s LanraRia/%s", getUserAgentString(), matcher.group(1)));
            }

        } else if (userAgent.getModificationType() == ModificationType.CUSTOM) {
            // The custom template may contain the placeholder $(DefaultUserAgent), and each
            // occurrence is replaced with the current default agent. For example, "Foo
            // $(DefaultUserAgent)" becomes "Foo " followed by the default string.
            setUserAgentString(userAgent.getCustom().replace("$(DefaultUserAgent)", getUserAgentString()));
        }

        // Creates an "appcache" folder under the storage location for the context. mkdir returns
        // false if the folder already exists, and that result is ignored.
        File appCacheDir = StorageLocations.getFilesDir(context, "appcache");
        appCacheDir.mkdir();

        // Puts a "databases" folder beside the app's files directory, built from the parent of
        // getFilesDir(). Only the path is computed here; the folder is not created.
        String databasePath = new File(context.getFilesDir().getParentFile(), "databases").getPath();

        webSettings.setDatabasePath(databasePath);
    }

    @Override
    public void applyParams(JSONObject params) {
        WebSettings settings = getSettings();

        if (params.has("supportZoom"))
            settings.setSupportZoom(params.optBoolean("supportZoom", settings.supportZoom()));
        if (params.has("builtInZoomControls"))
            settings.setBuiltInZoomControls(params.optBoolean("builtInZoomControls", settings.getBuiltInZoomControls()));
        if (params.has("displayZoomControls"))
            settings.setDisplayZoomControls(params.optBoolean("displayZoomControls", settings.getDisplayZoomControls()));
        if (params.has("allowFileAccess"))
            settings.setAllowFileAccess(params.optBoolean("allowFileAccess", settings.getAllowFileAccess()));
        if (params.has("allowContentAccess"))
            settings.setAllowContentAccess(params.optBoolean("allowContentAccess", settings.getAllowContentAccess()));
        if (params.has("loadWithOverviewMode"))
            settings.setLoadWithOverviewMode(params.optBoolean("loadWithOverviewMode", settings.getLoadWithOverviewMode()));
        if (params.has("saveFormData"))
            settings.setSaveFormData(params.optBoolean("saveFormData", settings.getSaveFormData()));
        if (params.has("textZoom"))
            settings.setTextZoom(params.optInt("textZoom", settings.getTextZoom()));
        if (params.has("useWideViewPort"))
            settings.setUseWideViewPort(params.optBoolean("useWideViewPort", settings.getUseWideViewPort()));
        if (params.has("supportMultipleWindows"))
            settings.setSupportMultipleWindows(params.optBoolean("supportMultipleWindows", settings.supportMultipleWindows()));
        // The string must exactly match a LayoutAlgorithm constant name, or valueOf throws
        // IllegalArgumentException and the remaining keys are not applied. The same rule holds for
        // defaultZoom, pluginState, textSize and renderPriority below.
        if (params.has("layoutAlgorithm"))
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.valueOf(params.optString("layoutAlgorithm", settings.getLayoutAlgorithm().name())));
        if (params.has("standardFontFamily"))
            settings.setStandardFontFamily(params.optString("standardFontFamily", settings.getStandardFontFamily()));
        if (params.has("fixedFontFamily"))
            settings.setFixedFontFamily(params.optString("fixedFontFamily", settings.getFixedFontFamily()));
        if (params.has("sansSerifFontFamily"))
            settings.setSansSerifFontFamily(params.optString("sansSerifFontFamily", settings.getSansSerifFontFamily()));
        if (params.has("serifFontFamily"))
            settings.setSerifFontFamily(params.optString("serifFontFamily", settings.getSerifFontFamily()));
        if (params.has("cursiveFontFamily"))
            settings.setCursiveFontFamily(params.optString("cursiveFontFamily", settings.getCursiveFontFamily()));
        if (params.has("fantasyFontFamily"))
            settings.setFantasyFontFamily(params.optString("fantasyFontFamily", settings.getFantasyFontFamily()));
        if (params.has("minimumFontSize"))
            settings.setMinimumFontSize(params.optInt("minimumFontSize", settings.getMinimumFontSize()));
        if (params.has("minimumLogicalFontSize"))
            settings.setMinimumLogicalFontSize(params.optInt("minimumLogicalFontSize", settings.getMinimumLogicalFontSize()));
        if (params.has("defaultFontSize"))
            settings.setDefaultFontSize(params.optInt("defaultFontSize", settings.getDefaultFontSize()));
        if (params.has("defaultFixedFontSize"))
            settings.setDefaultFixedFontSize(params.optInt("defaultFixedFontSize", settings.getDefaultFixedFontSize()));
        if (params.has("loadsImagesAutomatically"))
            settings.setLoadsImagesAutomatically(params.optBoolean("loadsImagesAutomatically", settings.getLoadsImagesAutomatically()));
        if (params.has("blockNetworkImage"))
            settings.setBlockNetworkImage(params.optBoolean("blockNetworkImage", settings.getBlockNetworkImage()));
        if (params.has("blockNetworkLoads"))
            settings.setBlockNetworkLoads(params.optBoolean("blockNetworkLoads", settings.getBlockNetworkLoads()));
        if (params.has("javaScriptEnabled"))
            settings.setJavaScriptEnabled(params.optBoolean("javaScriptEnabled", settings.getJavaScriptEnabled()));
        if (params.has("allowUniversalAccessFromFileURLs"))
            settings.setAllowUniversalAccessFromFileURLs(params.optBoolean("allowUniversalAccessFromFileURLs", settings.getAllowUniversalAccessFromFileURLs()));
        if (params.has("allowFileAccessFromFileURLs"))
            settings.setAllowFileAccessFromFileURLs(params.optBoolean("allowFileAccessFromFileURLs", settings.getAllowFileAccessFromFileURLs()));
        if (params.has("databaseEnabled"))
            settings.setDatabaseEnabled(params.optBoolean("databaseEnabled", settings.getDatabaseEnabled()));
        if (params.has("domStorageEnabled"))
            settings.setDomStorageEnabled(params.optBoolean("domStorageEnabled", settings.getDomStorageEnabled()));
        if (params.has("javaScriptCanOpenWindowsAutomatically"))
            settings.setJavaScriptCanOpenWindowsAutomatically(params.optBoolean("javaScriptCanOpenWindowsAutomatically", settings.getJavaScriptCanOpenWindowsAutomatically()));
        if (params.has("defaultTextEncodingName"))
            settings.setDefaultTextEncodingName(params.optString("defaultTextEncodingName", settings.getDefaultTextEncodingName()));
        if (params.has("userAgentString"))
            settings.setUserAgentString(params.optString("userAgentString", settings.getUserAgentString()));
        if (params.has("cacheMode"))
            settings.setCacheMode(params.optInt("cacheMode", settings.getCacheMode()));
        if (params.has("mediaPlaybackRequiresUserGesture"))
            settings.setMediaPlaybackRequiresUserGesture(params.optBoolean("mediaPlaybackRequiresUserGesture", settings.getMediaPlaybackRequiresUserGesture()));
        if (params.has("mixedContentMode"))
            settings.setMixedContentMode(params.optInt("mixedContentMode", settings.getMixedContentMode()));
        if (params.has("offscreenPreRaster"))
            settings.setOffscreenPreRaster(params.optBoolean("offscreenPreRaster", settings.getOffscreenPreRaster()));
        if (params.has("disabledActionModeMenuItems"))
            settings.setDisabledActionModeMenuItems(params.optInt("disabledActionModeMenuItems", settings.getDisabledActionModeMenuItems()));
        // Unlike most keys, there is no fallback to the current value here. A value that is not a
        // boolean turns the setting off, because optBoolean returns false. The same is true of
        // geolocationEnabled.
        if (params.has("needInitialFocus"))
            settings.setNeedInitialFocus(params.optBoolean("needInitialFocus"));
        if (params.has("geolocationEnabled"))
            settings.setGeolocationEnabled(params.optBoolean("geolocationEnabled"));
        if (params.has("defaultZoom"))
            settings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(params.optString("defaultZoom", settings.getDefaultZoom().name())));
        if (params.has("savePassword"))
            settings.setSavePassword(params.optBoolean("savePassword", settings.getSavePassword()));
        if (params.has("lightTouchEnabled"))
            settings.setLightTouchEnabled(params.optBoolean("lightTouchEnabled", settings.getLightTouchEnabled()));
        if (params.has("pluginState"))
            settings.setPluginState(WebSettings.PluginState.valueOf(params.optString("pluginState", settings.getPluginState().name())));
        if (params.has("enableSmoothTransition"))
            settings.setEnableSmoothTransition(params.optBoolean("enableSmoothTransition", settings.enableSmoothTransition()));
        if (params.has("textSize"))
            settings.setTextSize(WebSettings.TextSize.valueOf(params.optString("textSize", settings.getTextSize().name())));
        // Without a fallback, optString gives the raw value converted to a string, or an empty
        // string if the key maps to null.
        if (params.has("geolocationDatabasePath"))
            settings.setGeolocationDatabasePath(params.optString("geolocationDatabasePath"));
        if (params.has("renderPriority"))
            settings.setRenderPriority(WebSettings.RenderPriority.valueOf(params.optString("renderPriority")));
    }

    @Override
    public WebBackForwardListInterface cloneBackForwardList() {
        return new WebBackForwardListAdapter(copyBackForwardList());
    }

    @Override
    public void destroy() {
        isDestroyed = true;
        super.destroy();
    }

    @Override
    public boolean getBuiltInZoomControls() {
        return getSettings().getBuiltInZoomControls();
    }

    @Override
    public KioskWebViewInterface getController() {
        return kioskWebView;
    }

    @Override
    public double getDefaultZoom() {
        return defaultZoom;
    }

    @Override
    public String getEngine() {
        return "default";
    }

    @Override
    public boolean getSupportMultipleWindows() {
        return getSettings().supportMultipleWindows();
    }

    @Override
    public boolean getUseWideViewPort() {
        return getSettings().getUseWideViewPort();
    }

    @Override
    public String getUserAgentString() {
        return getSettings().getUserAgentString();
    }

    @Override
    public boolean hasError() {
        return kioskWebView.hasError();
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    @Override
    public boolean isPageLoaded() {
        return kioskWebView.isPageLoaded();
    }

    @Override
    public void ping(PingCallback pingCallback) {
        kioskWebView.ping(pingCallback);
    }

    @Override
    public void remove() {
        kioskWebView.remove();
    }

    @Override
    public void setBuiltInZoomControls(boolean zoom) {
        getSettings().setBuiltInZoomControls(zoom);
    }

    @Override
    public void setDefaultZoom(double zoom) {
        int countZoom = (int) Math.round(zoom * 100);
        this.defaultZoom = countZoom / 100.0;
        setInitialScale(countZoom);
    }

    @Override
    public void setScrolling(boolean scrolling) {
        // Only marks whether this view is a scroll container; it does not turn scroll bars or page
        // scrolling on or off.
        setScrollContainer(scrolling);
    }

    @Override
    public void setSupportMultipleWindows(boolean support) {
        getSettings().setSupportMultipleWindows(support);
    }

    @Override
    public void setSupportZoom(boolean support) {
        getSettings().setSupportZoom(support);
    }

    @Override
    public void setUseWideViewPort(boolean enabled) {
        getSettings().setUseWideViewPort(enabled);
    }

    @Override
    public void setUserAgentString(String userAgentString) {
        getSettings().setUserAgentString(userAgentString);
    }

    @Override
    public void setWebChromeClient(WebChromeClientInterface client) {
        if (enableCustomView) {
            super.setWebChromeClient(new BaseWebChromeClient(this, client) {
                @Override
                public void onHideCustomView() {
                    chromeClientDelegate.onHideCustomView();
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // The method reference adapts the platform CustomViewCallback to the callback
                    // type that the delegate expects, so a call to hide the view reaches the
                    // platform's onCustomViewHidden.
                    chromeClientDelegate.onShowCustomView(view, callback::onCustomViewHidden);
                }

                @Override
                public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                    chromeClientDelegate.onShowCustomView(view, requestedOrientation, callback::onCustomViewHidden);
                }
            });
        } else {
            super.setWebChromeClient(new BaseWebChromeClient(this, client));
        }
    }

    @Override
    public void setWebViewClient(WebViewClientInterface client) {
        final WebViewClientInterface wrappedClient = client;
        setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                wrappedClient.doUpdateVisitedHistory(AndroidWebViewImpl.this, url, isReload);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                wrappedClient.onFormResubmission(AndroidWebViewImpl.this, dontResend, resend);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                wrappedClient.onLoadResource(AndroidWebViewImpl.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                wrappedClient.onPageFinished(AndroidWebViewImpl.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                wrappedClient.onPageStarted(AndroidWebViewImpl.this, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                wrappedClient.onReceivedError(AndroidWebViewImpl.this, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
                // Wraps the platform auth handler in the app interface, so cancel, proceed and the
                // username/password query all reach the real handler. The app client must call one
                // of them to finish the request.
                wrappedClient.onReceivedHttpAuthRequest(AndroidWebViewImpl.this, new HttpAuthHandlerInterface() {
                    @Override
                    public void cancel() {
                        handler.cancel();
                    }

                    @Override
                    public void proceed(String username, String password) {
                        handler.proceed(username, password);
                    }

                    @Override
                    public boolean useHttpAuthUsernamePassword() {
                        return handler.useHttpAuthUsernamePassword();
                    }
                }, host, realm);
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                wrappedClient.onReceivedLoginRequest(AndroidWebViewImpl.this, realm, account, args);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Same pattern for SSL errors: the app client decides the outcome by calling
                // cancel or proceed on the wrapper, and that call is passed on to the platform
                // handler.
                wrappedClient.onReceivedSslError(AndroidWebViewImpl.this, new SslErrorHandlerInterface() {
                    @Override
                    public void cancel() {
                        handler.cancel();
                    }

                    @Override
                    public void proceed() {
                        handler.proceed();
                    }
                }, error);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                log.d("LanraRia", 1000, "WebView render process gone.");
                eventBus.post(new RestartEvent(this));
                return true;
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                wrappedClient.onScaleChanged(AndroidWebViewImpl.this, oldScale, newScale);
            }

            @Override
            public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
                wrappedClient.onTooManyRedirects(AndroidWebViewImpl.this, cancelMsg, continueMsg);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                wrappedClient.onUnhandledKeyEvent(AndroidWebViewImpl.this, event);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return wrappedClient.shouldInterceptRequest(AndroidWebViewImpl.this, url);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return wrappedClient.shouldOverrideKeyEvent(AndroidWebViewImpl.this, event);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops WebView from loading the URL itself; false lets the load go
                // ahead.
                return wrappedClient.shouldOverrideUrlLoading(AndroidWebViewImpl.this, url);
            }
        });
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Static because it needs no access to the enclosing view. It only reads the wrapped history
     * item and passes the item's values through unchanged.
     */
    static class WebHistoryItemAdapter implements WebHistoryItemInterface {
        final WebHistoryItem item;

        WebHistoryItemAdapter(WebHistoryItem item) {
            this.item = item;
        }

        @Override
        public Bitmap getFavicon() {
            return item.getFavicon();
        }

        @Override
        public String getOriginalUrl() {
            return item.getOriginalUrl();
        }

        @Override
        public String getTitle() {
            return item.getTitle();
        }

        @Override
        public String getUrl() {
            return item.getUrl();
        }
    }

    /**
     * Exposes the copied history list through the app interface. Every item getter creates a new
     * WebHistoryItemAdapter around whatever the list returns, so adapters are never cached or
     * shared.
     */
    class WebBackForwardListAdapter implements WebBackForwardListInterface {
        final WebBackForwardList list;

        WebBackForwardListAdapter(WebBackForwardList list) {
            this.list = list;
        }

        @Override
        public int getCurrentIndex() {
            return list.getCurrentIndex();
        }

        @Override
        public WebHistoryItemInterface getCurrentItem() {
            return new WebHistoryItemAdapter(list.getCurrentItem());
        }

        @Override
        public WebHistoryItemInterface getItemAtIndex(int index) {
            // The index is passed to the list unchecked, so valid indexes run from 0 to getSize()
            // - 1.
            return new WebHistoryItemAdapter(list.getItemAtIndex(index));
        }

        @Override
        public int getSize() {
            return list.getSize();
        }
    }
}

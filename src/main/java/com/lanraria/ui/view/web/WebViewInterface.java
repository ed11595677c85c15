package com.lanraria.ui.view.web;

import android.view.View;
import android.webkit.DownloadListener;

import org.json.JSONObject;

/**
 * A web view of the kiosk: the WebView calls the app makes, plus its own settings, its
 * KioskWebViewInterface controller and the Android view that shows it.
 */
public interface WebViewInterface {

	KioskWebViewInterface getController();

	View getView();

	String getEngine();

	void applyParams(JSONObject params);

	WebBackForwardListInterface cloneBackForwardList();

	boolean isDestroyed();

	boolean isPageLoaded();

	boolean hasError();

	void ping(PingCallback pingCallback);

	void setWebChromeClient(WebChromeClientInterface client);

	void setWebViewClient(WebViewClientInterface client);

	void setDownloadListener(DownloadListener listener);

	void addJavascriptInterface(Object object, String name);

	void removeJavascriptInterface(String name);

	String getUrl();

	void loadUrl(String url);

	void stopLoading();

	void reload();

	boolean canGoBack();

	boolean canGoForward();

	void goBack();

	void goForward();

	void goBackOrForward(int steps);

	void clearHistory();

	void clearCache(boolean includeDiskFiles);

	void clearFormData();

	void clearMatches();

	void clearSslPreferences();

	void destroy();

	void setBackgroundColor(int color);

	double getDefaultZoom();

	void setDefaultZoom(double zoom);

	boolean getBuiltInZoomControls();

	void setBuiltInZoomControls(boolean zoom);

	void setSupportZoom(boolean support);

	boolean getSupportMultipleWindows();

	void setSupportMultipleWindows(boolean support);

	boolean getUseWideViewPort();

	void setUseWideViewPort(boolean enabled);

	String getUserAgentString();

	void setUserAgentString(String userAgentString);

	void setScrolling(boolean scrolling);
}

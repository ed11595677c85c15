package com.lanraria.ui.view.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;

/**
 * android's WebChromeClient callbacks with the web view passed as WebViewInterface and the
 * JavaScript dialog results as the app's own types.
 */
public interface WebChromeClientInterface {

	interface JsResult {
		void cancel();

		void confirm();
	}

	interface JsPromptResult extends JsResult {
		void confirm(String result);
	}

	interface CustomViewCallback {
		void onCustomViewHidden();
	}

	Bitmap getDefaultVideoPoster();

	View getVideoLoadingProgressView();

	void getVisitedHistory(ValueCallback<String[]> callback);

	void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback);

	void onShowCustomView(View view, CustomViewCallback callback);

	void onHideCustomView();

	void onCloseWindow(WebViewInterface webView);

	void onCreateWindow(WebViewInterface webView, WebViewInterface newWebView);

	boolean onConsoleMessage(ConsoleMessage consoleMessage);

	void onConsoleMessage(String message, int lineNumber, String sourceId);

	void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
			long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater);

	void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater);

	boolean onJsAlert(WebViewInterface webView, String url, String message, JsResult result);

	boolean onJsBeforeUnload(WebViewInterface webView, String url, String message, JsResult result);

	boolean onJsConfirm(WebViewInterface webView, String url, String message, JsResult result);

	boolean onJsPrompt(WebViewInterface webView, String url, String message, String defaultValue, JsPromptResult result);

	boolean onJsTimeout();

	void onPermissionRequest(PermissionRequest request);

	void onPermissionRequestCanceled(PermissionRequest request);

	void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback);

	void onGeolocationPermissionsHidePrompt();

	void onProgressChanged(WebViewInterface webView, int newProgress);

	void onReceivedIcon(WebViewInterface webView, Bitmap icon);

	void onReceivedTitle(WebViewInterface webView, String title);

	void onReceivedTouchIconUrl(WebViewInterface webView, String url, boolean precomposed);

	void onRequestFocus(WebViewInterface webView);

	void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture);

	void setupAutoFill(Message message);

	boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback,
			android.webkit.WebChromeClient.FileChooserParams fileChooserParams);
}

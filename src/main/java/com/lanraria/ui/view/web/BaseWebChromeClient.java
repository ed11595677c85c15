/*
 * Adapts Android's WebChromeClient callbacks to a WebChromeClientInterface delegate given at
 * construction. Most callbacks are forwarded unchanged, but any callback that receives a WebView
 * hands the delegate the stored WebViewInterface instead of the platform view. The one exception
 * is onShowFileChooser, which forwards the platform WebView. JavaScript dialog results are wrapped
 * in small adapters so the delegate answers through the project's own JsResult types rather than
 * android.webkit ones. Popup window creation is refused outright and never reaches the delegate.
 */
package com.lanraria.ui.view.web;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.webkit.WebView;

public class BaseWebChromeClient extends android.webkit.WebChromeClient {

	/**
	 * Wrapper passed to the delegate in place of the platform WebView that triggered a callback.
	 */
	WebViewInterface webView;
	/**
	 * Receives every forwarded callback. The constructor does not check it, so a null delegate
	 * fails on the first callback.
	 */
	WebChromeClientInterface chromeClientDelegate;

	public BaseWebChromeClient(WebViewInterface webView, WebChromeClientInterface chromeClientDelegate) {
		this.chromeClientDelegate = chromeClientDelegate;
		this.webView = webView;
	}

	@Override
	public void getVisitedHistory(ValueCallback<String[]> callback) {
		chromeClientDelegate.getVisitedHistory(callback);
	}

	/**
	 * The activeWebView argument is ignored. The delegate always gets the stored wrapper, so this
	 * client belongs to a single view.
	 */
	@Override
	public void onCloseWindow(WebView activeWebView) {
		chromeClientDelegate.onCloseWindow(webView);
	}

	/**
	 * Returning false tells WebView that no new window will be created, so page requests for
	 * popups go no further. The delegate's onCreateWindow is never called from here.
	 */
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		return false;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		return chromeClientDelegate.onConsoleMessage(consoleMessage);
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceId) {
		chromeClientDelegate.onConsoleMessage(message, lineNumber, sourceId);
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
			long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		chromeClientDelegate.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize,
				totalUsedQuota, quotaUpdater);
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
		chromeClientDelegate.onGeolocationPermissionsHidePrompt();
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		chromeClientDelegate.onGeolocationPermissionsShowPrompt(origin, callback);
	}

	/**
	 * A new adapter is created for each dialog. Calling confirm or cancel on it resolves the
	 * platform result, which the page waits on when the delegate returns true.
	 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return chromeClientDelegate.onJsAlert(webView, url, message, new JsResultAdapter(result));
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
		return chromeClientDelegate.onJsBeforeUnload(webView, url, message, new JsResultAdapter(result));
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		return chromeClientDelegate.onJsConfirm(webView, url, message, new JsResultAdapter(result));
	}

	/**
	 * JsPromptResultAdapter lets the delegate either confirm with a text value or use the
	 * inherited plain confirm and cancel.
	 */
	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		return chromeClientDelegate.onJsPrompt(webView, url, message, defaultValue,
				new JsPromptResultAdapter(result));
	}

	@Override
	public boolean onJsTimeout() {
		return chromeClientDelegate.onJsTimeout();
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		chromeClientDelegate.onPermissionRequest(request);
	}

	@Override
	public void onPermissionRequestCanceled(PermissionRequest request) {
		chromeClientDelegate.onPermissionRequestCanceled(request);
	}

	@Override
	public void onProgressChanged(WebView activeWebView, int newProgress) {
		chromeClientDelegate.onProgressChanged(webView, newProgress);
	}

	@Override
	public void onReceivedIcon(WebView activeWebView, Bitmap icon) {
		chromeClientDelegate.onReceivedIcon(webView, icon);
	}

	@Override
	public void onReceivedTitle(WebView activeWebView, String title) {
		chromeClientDelegate.onReceivedTitle(webView, title);
	}

	@Override
	public void onReceivedTouchIconUrl(WebView activeWebView, String touchIconUrl, boolean precomposed) {
		chromeClientDelegate.onReceivedTouchIconUrl(webView, touchIconUrl, precomposed);
	}

	@Override
	public void onRequestFocus(WebView activeWebView) {
		chromeClientDelegate.onRequestFocus(webView);
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		return chromeClientDelegate.getDefaultVideoPoster();
	}

	@Override
	public View getVideoLoadingProgressView() {
		return chromeClientDelegate.getVideoLoadingProgressView();
	}

	/**
	 * The parameter webView hides the field of the same name. Here the delegate receives the
	 * android.webkit.WebView, not the wrapper.
	 */
	@Override
	public boolean onShowFileChooser(android.webkit.WebView webView,
			android.webkit.ValueCallback<android.net.Uri[]> filePathCallback,
			android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
		return chromeClientDelegate.onShowFileChooser(webView, filePathCallback, fileChooserParams);
	}

	/**
	 * Forwards cancel and confirm to the wrapped platform JsResult. It is static because it needs
	 * no state from the enclosing client.
	 */
	private static class JsResultAdapter implements WebChromeClientInterface.JsResult {

		JsResult jsResult;

		public JsResultAdapter(JsResult jsResult) {
			this.jsResult = jsResult;
		}

		@Override
		public void cancel() {
			jsResult.cancel();
		}

		@Override
		public void confirm() {
			jsResult.confirm();
		}
	};

	/**
	 * Holds the same object twice, once as the JsResult used by the base adapter and once typed as
	 * JsPromptResult so confirm(String) can pass the entered text.
	 */
	private class JsPromptResultAdapter extends JsResultAdapter implements WebChromeClientInterface.JsPromptResult {

		JsPromptResult jsPromptResult;

		public JsPromptResultAdapter(JsPromptResult jsPromptResult) {
			super(jsPromptResult);
			this.jsPromptResult = jsPromptResult;
		}

		@Override
		public void confirm(String result) {
			jsPromptResult.confirm(result);
		}
	}
}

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
 * Default WebChromeClientInterface implementation. Most callbacks do nothing. Permission requests
 * are denied, storage quotas are never raised, and file choosers are closed empty. Subclass it and
 * override only what is needed.
 */
public class WebChromeClient implements WebChromeClientInterface {

	/**
	 * Returns a 1x1 fully transparent bitmap as the video poster.
	 */
	@Override
	public Bitmap getDefaultVideoPoster() {
		// createBitmap returns a mutable bitmap, which setPixel requires.
		Bitmap poster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// ARGB value 0 has alpha 0, so the single pixel draws nothing.
		poster.setPixel(0, 0, 0);
		return poster;
	}

	@Override
	@Deprecated
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
	}

	@Override
	public View getVideoLoadingProgressView() {
		return null;
	}

	@Override
	public void getVisitedHistory(ValueCallback<String[]> callback) {
	}

	@Override
	public void onCloseWindow(WebViewInterface webView) {
	}

	@Override
	public void onCreateWindow(WebViewInterface webView, WebViewInterface newWebView) {
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		// Forwarding to the deprecated overload means a subclass that overrides only that overload
		// still receives every message.
		onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
		// false reports the message as unhandled.
		return false;
	}

	@Override
	@Deprecated
	public void onConsoleMessage(String message, int lineNumber, String sourceId) {
	}

	@Override
	@Deprecated
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
			long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		// Answering with the current quota keeps it unchanged, so the database gets no extra
		// space. The updater is still called, so the request does not stay open.
		quotaUpdater.updateQuota(currentQuota);
	}

	/**
	 * Tell the client to display a javascript alert dialog. If the client
	 * returns true, WebView will assume that the client will handle the dialog.
	 * If the client returns false, it will continue execution.
	 * 
	 * @param webView
	 *            The WebViewInterface which initiated the callback.
	 * @param url
	 *            The url of the page requesting the dialog.
	 * @param message
	 *            Message to be displayed in the window.
	 * @param result
	 *            A JsResult to confirm that the user hit enter.
	 * @return boolean Whether the client will handle the alert dialog.
	 */
	@Override
	public boolean onJsAlert(WebViewInterface webView, String url, String message, JsResult result) {
		return false;
	}

	@Override
	public boolean onJsBeforeUnload(WebViewInterface webView, String url, String message, JsResult result) {
		return false;
	}

	/**
	 * Tell the client to display a confirm dialog to the user. If the client
	 * returns true, WebView will assume that the client will handle the confirm
	 * dialog and call the appropriate JsResult method. If the client returns
	 * false, a default value of false will be returned to javascript. The
	 * default behavior is to return false.
	 * 
	 * @param webView
	 *            The WebViewInterface that initiated the callback.
	 * @param url
	 *            The url of the page requesting the dialog.
	 * @param message
	 *            Message to be displayed in the window.
	 * @param result
	 *            A JsResult used to send the user's response to javascript.
	 * @return boolean Whether the client will handle the confirm dialog.
	 * 
	 */
	@Override
	public boolean onJsConfirm(WebViewInterface webView, String url, String message, JsResult result) {
		return false;
	}

	/**
	 * Tell the client to display a prompt dialog to the user. If the client
	 * returns true, WebView will assume that the client will handle the prompt
	 * dialog and call the appropriate JsPromptResult method. If the client
	 * returns false, a default value of false will be returned to to
	 * javascript. The default behavior is to return false.
	 * 
	 * @param webView
	 *            The WebViewInterface that initiated the callback.
	 * @param url
	 *            The url of the page requesting the dialog.
	 * @param message
	 *            Message to be displayed in the window.
	 * @param defaultValue
	 *            The default value displayed in the prompt dialog.
	 * @param result
	 *            A JsPromptResult used to send the user's reponse to
	 *            javascript.
	 * @return boolean Whether the client will handle the prompt dialog.
	 */
	@Override
	public boolean onJsPrompt(WebViewInterface webView,
			String url,
			String message,
			String defaultValue,
			JsPromptResult result) {
		return false;
	}

	@Override
	@Deprecated
	public boolean onJsTimeout() {
		// true asks WebView to interrupt the long-running script.
		return true;
	}

	@Override
	@Deprecated
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		// Setting the quota to what is already used leaves no room to grow. For example, with 5 MB
		// used and 1 MB needed, the quota stays at 5 MB.
		quotaUpdater.updateQuota(totalUsedQuota);
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		// Deny all requests by default.
		request.deny();
	}

	@Override
	public void onPermissionRequestCanceled(PermissionRequest request) {
	}

	/**
	 * Notify the host application of the url for an apple-touch-icon.
	 * 
	 * @param webView
	 *            The WebViewInterface that initiated the callback.
	 * @param url
	 *            The icon url.
	 * @param precomposed
	 *            True if the url is for a precomposed touch icon.
	 */
	@Override
	public void onReceivedTouchIconUrl(WebViewInterface webView, String url, boolean precomposed) {
	}

	@Override
	public void onProgressChanged(WebViewInterface webView, int newProgress) {
	}

	@Override
	public void onReceivedIcon(WebViewInterface webView, Bitmap icon) {
	}

	@Override
	public void onReceivedTitle(WebViewInterface webView, String title) {
	}

	@Override
	public void onRequestFocus(WebViewInterface webView) {

	}

	@Override
	public void onHideCustomView() {

	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {

	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		// Completing the callback with null means no file is chosen, and the upload request is
		// answered rather than left pending.
		uploadMsg.onReceiveValue(null);
	}

	@Override
	public void setupAutoFill(Message message) {
	}

	@Override
	public boolean onShowFileChooser(android.webkit.WebView webView,
			android.webkit.ValueCallback<android.net.Uri[]> filePathCallback,
			android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
		// false means no chooser is shown, and filePathCallback must not be kept or used.
		return false;
	}
}

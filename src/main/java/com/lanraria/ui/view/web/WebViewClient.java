package com.lanraria.ui.view.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;

/**
 * Default WebViewClientInterface implementation. Navigation and resource loads proceed unchanged.
 * Requests that need an answer get the refusing one: form resubmission, SSL errors, HTTP
 * authentication and too many redirects are all declined. Subclasses override only what they need.
 */
public class WebViewClient implements WebViewClientInterface {

	@Override
	public boolean shouldOverrideUrlLoading(WebViewInterface webView, String url) {
		// false lets the view load the URL itself instead of the host handling it.
		return false;
	}

	/**
	 * Load a specific resource into a WebViewInterface.
	 * 
	 * @param view
	 *            The WebViewInterface that is requesting the resource.
	 * @param url
	 *            The url of the resource the WebViewInterface is requesting.
	 */
	@Override
	public void onLoadResource(WebViewInterface view, String url) {
	}

	/**
	 * Notify the host application that a page has started loading. This method
	 * is called once for each main frame load so a page with iframes or
	 * framesets will call onPageStarted one time for the main frame. This also
	 * means that onPageStarted will not be called when the contents of an
	 * embedded frame changes, i.e. clicking a link whose target is an iframe.
	 * 
	 * @param view
	 *            The WebView that is initiating the callback.
	 * @param url
	 *            The url to be loaded.
	 * @param favicon
	 *            The favicon for this page if it already exists in the
	 *            database.
	 */
	@Override
	public void onPageStarted(WebViewInterface view, String url, Bitmap favicon) {
	}

	/**
	 * Notify the host application that a page has finished loading. This method
	 * is called only for main frame. When onPageFinished() is called, the
	 * rendering picture may not be updated yet.
	 * 
	 * @param view
	 *            The WebView that is initiating the callback.
	 * @param url
	 *            The url of the page.
	 */
	@Override
	public void onPageFinished(WebViewInterface view, String url) {
	}

	/**
	 * Notify the host application that the scale applied to the WebViewInterface has
	 * changed.
	 * 
	 * @param view
	 *            The WebViewInterface that is initiating the callback.
	 * @param oldScale
	 *            The old scale factor
	 * @param newScale
	 *            The new scale factor
	 */
	@Override
	public void onScaleChanged(WebViewInterface view, float oldScale, float newScale) {
	}

	/**
	 * As the host application if the browser should resend data as the
	 * requested page was a result of a POST. The default is to not resend the
	 * data.
	 * 
	 * @param view
	 *            The WebViewInterface that is initiating the callback.
	 * @param dontResend
	 *            The message to send if browser should not resend
	 * @param resend
	 *            The message to send if the browser should re-send
	 */
	@Override
	public void onFormResubmission(WebViewInterface view, Message dontResend, Message resend) {
		// Sending exactly one of the two messages answers the request. resend stays unsent, so the
		// POST data is not submitted again. Overrides should likewise send only one of them.
		dontResend.sendToTarget();
	}

	/**
	 * Notify the host application to update its visited links database.
	 * 
	 * @param view
	 *            The WebViewInterface that is initiating the callback.
	 * @param url
	 *            The url being visited.
	 * @param isReload
	 *            True if this url is being reloaded.
	 */
	@Override
	public void doUpdateVisitedHistory(WebViewInterface view, String url, boolean isReload) {
	}

	/**
	 * Notify the host application that an SSL error occurred while loading a
	 * resource. The host application must call either handler.cancel() or
	 * handler.proceed() as the SSL error will not be resumed automatically. The
	 * default behavior is to cancel the load.
	 * @param view
	 *            The WebViewInterface that is initiating the callback.
	 * @param handler
	 *            An SslErrorHandlerInterface object that will handle the user's response.
	 * @param error
	 *            The SSL error object.
	 */
	@Override
	public void onReceivedSslError(WebViewInterface view, SslErrorHandlerInterface handler, SslError error) {
		// We default to cancel on an SSL error.
		handler.cancel();
	}

	/**
	 * Give the host application a chance to handle the key event synchronously.
	 * e.g. menu shortcut key events need to be filtered this way. If an
	 * unhandled system key event is received, the orignial system key event
	 * will be automatically put into the unhandled key press queue, The input
	 * system will predispatch the event to applications, if no active
	 * application handled the key press. So if an event is handled, you don't
	 * need to do anything else, if you want to handle the event asynchronously,
	 * you need to remove the event from the pending queue.
	 * 
	 * @param webView
	 *            The WebView that is initiating the callback.
	 * @param event
	 *            The key event.
	 * @return True if the host application wants to handle the key event
	 *         itself, otherwise return false
	 */
	@Override
	public boolean shouldOverrideKeyEvent(WebViewInterface webView, KeyEvent event) {
		// false leaves every key to the WebView's normal handling.
		return false;
	}

	/**
	 * Notify the host application that a key was not handled by the WebView.
	 * Except system keys, WebView always consumes the keys in the normal
	 * flow or if shouldOverrideKeyEvent returns true. This is called
	 * asynchronously from where the key is dispatched. It gives the host
	 * application an chance to handle the unhandled key events.
	 * 
	 * @param webView
	 *            The WebView that is initiating the callback.
	 * @param event
	 *            The key event.
	 */
	@Override
	public void onUnhandledKeyEvent(WebViewInterface webView, KeyEvent event) {
	}

	/**
	 * Notify the host application to handle an authentication request. The
	 * default behavior is to cancel the request.
	 * 
	 * @param view
	 *            The WebViewInterface that is initiating the callback.
	 * @param handler
	 *            The HttpAuthHandlerInterface object that will handle the user's response
	 * @param host
	 *            The host requiring authentication.
	 * @param realm
	 *            A description to help store user credentials for future visits
	 */
	@Override
	public void onReceivedHttpAuthRequest(WebViewInterface view,
										  HttpAuthHandlerInterface handler,
										  String host,
										  String realm) {
		// Cancelling answers the request without credentials, so pages behind HTTP authentication
		// do not load. An override must call either cancel or proceed.
		handler.cancel();
	}

	/**
	 * Notify the host application that an error occurred while loading a
	 * resource.
	 * 
	 * @param webView
	 *            The WebViewInterface that is initiating the callback.
	 * @param errorCode
	 *            The error code corresponding to an ERROR_* value.
	 * @param description
	 *            A String describing the error.
	 * @param failingUrl
	 *            The url that failed to load.
	 */
	@Override
	public void onReceivedError(WebViewInterface webView, int errorCode, String description, String failingUrl) {
	}

	/**
	 * Notify the host application that the WebViewInterface will load the resource
	 * specified by the given url.
	 * 
	 * @param view
	 *            The WebViewInterface that is initiating the callback.
	 * @param url
	 *            The url of the resource the WebViewInterface will load.
	 * 
	 * @return A WebResourceResponse containing the response information or null
	 *         if the WebViewInterface should load the resource itself.
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebViewInterface view, String url) {
		// null lets the view fetch the resource itself. A non-null response would replace the
		// network load.
		return null;
	}

	/**
	 * Notify the host application that the WebViewInterface received a 'realm'
	 * 'account' and 'args' for automatically logging into the page.
	 * 
	 * @param view
	 *            The WebViewInterface that is initiating the callback.
	 * @param realm
	 *            The account realm used to look up accounts.
	 * @param account
	 *            An optional account. If not null, the account should be
	 *            checked against accounts on the device. If it is a valid
	 *            account, it should be used to log in the user.
	 * @param args
	 *            Authenticator specific arguments used to log in the user.
	 */
	@Override
	public void onReceivedLoginRequest(WebViewInterface view, String realm, String account, String args) {
	}

	@Override
	@Deprecated
	public void onTooManyRedirects(WebViewInterface view, Message cancelMsg, Message continueMsg) {
		// Only cancelMsg is sent, so the redirect chain stops. continueMsg is never sent.
		cancelMsg.sendToTarget();
	}
}

/*
 * Mirrors Android's WebViewClient callbacks, with WebViewInterface in place of the platform
 * WebView. SSL and HTTP auth decisions go through SslErrorHandlerInterface and
 * HttpAuthHandlerInterface. WebViewClient implements every method with defaults that cancel SSL
 * errors, auth requests and redirects and do not resend forms.
 */
package com.lanraria.ui.view.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;

public interface WebViewClientInterface {

	boolean shouldOverrideUrlLoading(WebViewInterface webView, String url);

	void onLoadResource(WebViewInterface view, String url);

	void onPageStarted(WebViewInterface view, String url, Bitmap favicon);

	void onPageFinished(WebViewInterface view, String url);

	void onScaleChanged(WebViewInterface view, float oldScale, float newScale);

	/**
	 * Exactly one of the two Messages should be sent; the default sends dontResend.
	 */
	void onFormResubmission(WebViewInterface view, Message dontResend, Message resend);

	void doUpdateVisitedHistory(WebViewInterface view, String url, boolean isReload);

	void onReceivedSslError(WebViewInterface view, SslErrorHandlerInterface handler, SslError error);

	boolean shouldOverrideKeyEvent(WebViewInterface view, KeyEvent event);

	void onUnhandledKeyEvent(WebViewInterface view, KeyEvent event);

	void onReceivedHttpAuthRequest(WebViewInterface view, HttpAuthHandlerInterface handler, String host, String realm);

	void onReceivedError(WebViewInterface view, int errorCode, String description, String failingUrl);

	/**
	 * Returning null lets the view load the resource itself; a non-null response replaces it.
	 */
	WebResourceResponse shouldInterceptRequest(WebViewInterface view, String url);

	void onReceivedLoginRequest(WebViewInterface view, String realm, String account, String args);

	@Deprecated
	void onTooManyRedirects(WebViewInterface view, Message cancelMsg, Message continueMsg);
}

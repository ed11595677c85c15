/*
 * Lets callers cancel or proceed after an SSL error; WebViewClient cancels by default.
 */
package com.lanraria.ui.view.web;

public interface SslErrorHandlerInterface {

	void cancel();
	
	void proceed();
}

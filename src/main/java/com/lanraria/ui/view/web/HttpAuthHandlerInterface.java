/*
 * Lets callers cancel an HTTP auth request or proceed with a username and password.
 */
package com.lanraria.ui.view.web;

public interface HttpAuthHandlerInterface {

	boolean useHttpAuthUsernamePassword();
	
	void cancel();
	
	void proceed(String username, String password);
}

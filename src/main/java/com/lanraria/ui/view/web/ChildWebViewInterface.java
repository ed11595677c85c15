/*
 * Adds a way to get the creating ObjectModel and to run a script string.
 */
package com.lanraria.ui.view.web;

import com.lanraria.objectmodel.core.ObjectModel;

public interface ChildWebViewInterface extends WebViewInterface {

	ObjectModel getCreator();
	
	void executeScript(String script);
}

/*
 * Builds one ObjectModel per web view, passing along the UI thread, view manager, parent injector
 * and id source that Guice injected here. Each model derives its own context id and child injector
 * from these.
 */
package com.lanraria.objectmodel.core;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.WebViewInterface;

public class ObjectModelFactory {

	private final UIThread uiThread;
	private final ViewManager viewManager;
	private final Injector injector;
	private final UniqueId uniqueId;

	@Inject
	public ObjectModelFactory(UIThread uiThread, ViewManager viewManager, Injector injector,
							  UniqueId uniqueId) {
		this.uiThread = uiThread;
		this.viewManager = viewManager;
		this.injector = injector;
		this.uniqueId = uniqueId;
	}

	public ObjectModel create(WebViewInterface webView) {
		return new ObjectModel(uiThread, viewManager, injector, uniqueId,webView);
	}

}

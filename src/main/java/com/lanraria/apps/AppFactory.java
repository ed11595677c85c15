/*
 * Creates each App with this injector as parent and this shared UniqueId, so every app's id is
 * drawn from one source and its injector is a child of this one.
 */
package com.lanraria.apps;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.lanraria.configuration.data.Settings;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.ui.view.ViewManager;

public class AppFactory {

	private final Injector injector;
	private final UniqueId uniqueId;

	@Inject
	public AppFactory(Injector injector, UniqueId uniqueId) {
		this.injector = injector;
		this.uniqueId = uniqueId;
	}

	public App create(AppManifest info, AppConfig config, Settings settings, ViewManager parentViewManager) {
		return new App(injector, uniqueId, info, config, settings, parentViewManager);
	}

}

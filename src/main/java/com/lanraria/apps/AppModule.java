/*
 * Guice module that hands out the App it was built with, plus that App's config and settings, and
 * binds ViewManager as a singleton.
 */
package com.lanraria.apps;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.lanraria.configuration.data.Settings;
import com.lanraria.ui.view.ViewManager;

public class AppModule implements com.google.inject.Module {
    final App _app;

    public AppModule(App app) {
        _app = app;
    }

    @Override
    public void configure(Binder binder) {
        binder.bind(ViewManager.class).in(Singleton.class);
    }

    @Provides
    public App getApp() {
        return _app;
    }

    /**
     * Unscoped, so each injection asks the App again.
     */
    @Provides
    public AppConfig getAppConfig() {
        return _app.getConfig();
    }

    @Provides
    public Settings getSettings() {
        return _app.getSettings();
    }
}

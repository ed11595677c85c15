package com.lanraria.core;

import com.google.inject.Inject;
import com.lanraria.apps.App;

/**
 * A single mutable slot. get returns null until setApp has been called.
 */
public class DefaultAppHolder implements  AppHolder {
    @Inject
    public DefaultAppHolder() {
    }

    private App app;
    @Override
    public void setApp(App app) {
        this.app = app;
    }

    @Override
    public App get() {
        return app;
    }
}

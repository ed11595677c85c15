package com.lanraria.core;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.inject.Injector;
import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.context.event.OnConfigurationChangedEvent;
import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.context.event.OnStartEvent;
import roboguice.event.EventManager;
import roboguice.util.RoboContext;

/**
 * Gives an AccessibilityService RoboGuice member injection and the context lifecycle events.
 */
public abstract class RoboAccessibilityService extends AccessibilityService implements RoboContext {
    protected final HashMap<Key<?>, Object> scopedObjectMap = new HashMap<>();
    protected EventManager eventManager;

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return this.scopedObjectMap;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Read before super so the event carries both the old and the new configuration.
        final Configuration currentConfig = this.getResources().getConfiguration();
        super.onConfigurationChanged(newConfig);

        eventManager.fire(new OnConfigurationChangedEvent<>(this, currentConfig, newConfig));
    }

    @Override
    public void onCreate() {
        final Injector injector = RoboGuice.getInjector(this);
        eventManager = injector.getInstance(EventManager.class);

        // Members are injected before super.onCreate, so fields are ready before the create event
        // fires.
        injector.injectMembers(this);
        super.onCreate();

        eventManager.fire(new OnCreateEvent<>(this, null));
    }

    @Override
    public void onDestroy() {
        // The nested finally blocks make sure the injector is destroyed and super.onDestroy runs
        // even if a listener throws. The null check covers an onCreate that never ran.
        try {
            if (eventManager != null)
                eventManager.fire(new OnDestroyEvent<>(this));
        } finally {
            try {
                RoboGuice.destroyInjector(this);
            } finally {
                super.onDestroy();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int ret = super.onStartCommand(intent, flags, startId);
        // Fired after super has processed the command. super's return value is kept as it is.
        eventManager.fire(new OnStartEvent<>(this));
        return ret;
    }
}

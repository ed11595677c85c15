package com.lanraria.fenbevio.jobs;

import android.content.SharedPreferences;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Maintenance mode, kept in the preferences so every instance sees the same mode. A change is
 * posted on the event bus; an instance registered as provider (the kiosk activity's) passes it to
 * its subscribers.
 */
@Singleton
public class MaintenanceManager {

    private static final String PreferenceKey = "maintenanceModeActive";

    public interface MaintenanceModeChangedListener {
        void onMaintenanceModeChanged(boolean active);
    }

    public static final class MaintenanceModeChangedEvent {
        public final boolean active;

        MaintenanceModeChangedEvent(boolean active) {
            this.active = active;
        }
    }

    public final class MaintenanceModeChangedSubscription {
        private final MaintenanceModeChangedListener listener;

        MaintenanceModeChangedSubscription(MaintenanceModeChangedListener listener) {
            this.listener = listener;
        }

        public void unsubscribe() {
            listeners.remove(listener);
        }
    }

    private final SharedPreferences preferences;
    private final EventBus eventBus;
    private final Set<MaintenanceModeChangedListener> listeners = new CopyOnWriteArraySet<>();

    @Inject
    public MaintenanceManager(SharedPreferences preferences, EventBus eventBus) {
        this.preferences = preferences;
        this.eventBus = eventBus;
    }

    public boolean isMaintenanceActive() {
        return preferences.getBoolean(PreferenceKey, false);
    }

    /**
     * Does nothing when the mode is already the requested one.
     */
    public synchronized void changeMode(boolean enable) {
        if (isMaintenanceActive() == enable)
            return;
        preferences.edit().putBoolean(PreferenceKey, enable).commit();
        eventBus.post(new MaintenanceModeChangedEvent(enable));
    }

    public void Activate() {
        changeMode(true);
    }

    public void Deactivate() {
        changeMode(false);
    }

    public MaintenanceModeChangedSubscription subscribe(MaintenanceModeChangedListener listener) {
        listeners.add(listener);
        return new MaintenanceModeChangedSubscription(listener);
    }

    public void registerProvider() {
        eventBus.register(this);
    }

    public void unregisterProvider() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void handleMaintenanceModeChanged(MaintenanceModeChangedEvent event) {
        for (MaintenanceModeChangedListener listener : listeners) {
            listener.onMaintenanceModeChanged(event.active);
        }
    }
}

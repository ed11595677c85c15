/*
 * Keeps a cached copy of the maintenance flag and relays changes that MaintenanceManager reports
 * to registered callback ids through ObjectModel. The subscription made in the constructor, the
 * cached flag and the listener set all share one lock, sync. As a result, listeners cannot be
 * added or removed while a change is being sent out.
 */
package com.lanraria.objectmodel;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.fenbevio.jobs.MaintenanceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides data object to modify the maintenance mode over RPC.
 *
 * @see MaintenanceManager
 */
@SuppressWarnings("unused")
@RPCInterface("maintenance")
public class Maintenance implements Disposable {
    private final ObjectModel objectModel;
    private final MaintenanceManager maintenanceManager;
    private final Set<Integer> modeChangedListeners = new HashSet<>();
    private final MaintenanceManager.MaintenanceModeChangedSubscription subscription;
    private final Object sync = new Object();

    private boolean maintenanceActive;


    @Inject
    public Maintenance(ObjectModel objectModel, MaintenanceManager maintenanceManager) {
        this.objectModel = objectModel;
        this.maintenanceManager = maintenanceManager;

        // The flag is read before subscribing and serves only to filter notifications; isActive
        // asks the manager directly.
        maintenanceActive = maintenanceManager.isMaintenanceActive();
        subscription = this.maintenanceManager.subscribe(active -> {
            synchronized (sync) {
                // Only real changes reach the callbacks. With the cache at false, a report of true
                // sets it and calls every id with true, while a second report of true calls no
                // one.
                if (Maintenance.this.maintenanceActive != active) {
                    Maintenance.this.maintenanceActive = active;

                    for (Integer callback : modeChangedListeners) {
                        Maintenance.this.objectModel.sendCallback(callback, null, active);
                    }
                }
            }
        });
    }


    /**
     * Change the maintenance mode.
     */
    public void changeMode(boolean enable) {
        maintenanceManager.changeMode(enable);
    }

    @Override
    @RPCHideMethod
    public void dispose() {
        // Stops notifications; the registered ids stay in the set.
        subscription.unsubscribe();
    }

    /**
     * Get a value indicating whether the maintenance mode is active.
     */
    public boolean isActive() {
        return maintenanceManager.isMaintenanceActive();
    }

    /**
     * Register a callback to be invoked whenever the maintenance mode changes.
     */
    public void registerModeChangedListener(int callbackId) {
        synchronized (sync) {
            modeChangedListeners.add(callbackId);
        }
    }

    /**
     * Unregister a previously registered callback.
     */
    public void unregisterModeChangedListener(int callbackId) {
        synchronized (sync) {
            modeChangedListeners.remove(callbackId);
        }
    }
}

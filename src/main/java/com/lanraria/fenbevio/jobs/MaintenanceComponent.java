package com.lanraria.fenbevio.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.eventbus.EventBus;

import java.util.concurrent.ExecutorService;

/**
 * Holds the service's MaintenanceManager, which the maintenance screen job controller switches.
 */
public class MaintenanceComponent {

    private final MaintenanceManager maintenanceManager;

    public MaintenanceComponent(Context context, ClientJobCreators jobCreators, ExecutorService executorService,
                                SharedPreferences preferences, EventBus eventBus) {
        if (jobCreators == null)
            throw new IllegalArgumentException("jobCreators is null");
        maintenanceManager = new MaintenanceManager(preferences, eventBus);
    }

    public MaintenanceManager getMaintenanceManager() {
        return maintenanceManager;
    }

    /**
     * Nothing to release: the mode is kept in the preferences.
     */
    public void dispose() {
    }
}

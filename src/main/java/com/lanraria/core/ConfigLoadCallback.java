/*
 * Bridges the configuration load back into the activity: loaded settings go to applySettings,
 * which continues startup, while a load failure is logged with code 1003 and the emergency screen
 * replaces startup.
 */
package com.lanraria.core;

import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.Settings;

class ConfigLoadCallback implements Configurations.ConfigurationListener {
    final LanraRiaActivity activity;

    ConfigLoadCallback(LanraRiaActivity lanraRiaActivity) {
        this.activity = lanraRiaActivity;
    }

    public void onError(Exception exception) {
        this.activity.srLogger.errorThrowable("LanraRia", 1003, "LanraRia was not able to load the configuration, therefore the emergency screen has been started.", exception);
        this.activity.startEmergencyScreen();
    }

    public void onLoaded(Settings settings) {
        this.activity.applySettings(settings);
    }
}

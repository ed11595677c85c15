package com.lanraria.core;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Chooses the enabled launcher activity and builds restart intents.
 */
public interface LauncherController {
    void enableHomelessLauncher();

    void enableKioskLauncher();

    void disableLaunchers();

    Intent getHomeIntent();

    ComponentName getKioskComponent();

    Intent getAutostartIntent();

    /**
     * The intent that starts the kiosk again, even when autostart is off.
     */
    Intent getLaunchIntent();

    /**
     * Takes the home role from the kiosk activity and leaves the app startable from the launcher.
     */
    void disableHomeComponent();


}

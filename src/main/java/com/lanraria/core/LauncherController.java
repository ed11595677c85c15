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


}

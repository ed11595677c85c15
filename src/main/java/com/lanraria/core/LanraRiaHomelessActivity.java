/*
 * Each override only forwards to LanraRiaActivity and adds @Subscribe, so Guava's EventBus
 * delivers deinstall, quit, restart, screen configuration and command events to these methods once
 * the activity is registered.
 */
package com.lanraria.core;

import com.google.common.eventbus.Subscribe;

import com.lanraria.events.DeinstallEvent;
import com.lanraria.events.QuitEvent;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.LanraRiaCommandEvent;

public class LanraRiaHomelessActivity extends LanraRiaActivity {
    @Override
    @Subscribe
    public void handleDeinstallEvent(DeinstallEvent event) {
        super.handleDeinstallEvent(event);
    }

    @Override
    @Subscribe
    public void handleQuitEvent(QuitEvent event) {
        super.handleQuitEvent(event);
    }

    @Override
    @Subscribe
    public void handleRestartEvent(RestartEvent event) {
        super.handleRestartEvent(event);
    }

    @Override
    @Subscribe
    public void handleScreenConfigurationChangedEvent(LanraRiaPowerManager.ScreenConfigurationChangedEvent event) {
        super.handleScreenConfigurationChangedEvent(event);
    }

    @Override
    @Subscribe
    public void handleLanraRiaCommandEvent(LanraRiaCommandEvent event) {
        super.handleLanraRiaCommandEvent(event);
    }
}

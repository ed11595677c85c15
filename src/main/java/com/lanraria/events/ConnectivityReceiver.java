package com.lanraria.events;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Posts a ConnectivityChangedEvent on the app's bus when the connectivity broadcast reports that
 * the device got or lost its connection.
 */
@Singleton
public class ConnectivityReceiver extends BroadcastReceiver {
    private final EventBus eventBus;
    private Boolean connected;

    @Inject
    public ConnectivityReceiver(Application application, EventBus eventBus) {
        this.eventBus = eventBus;
        application.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean nowConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (connected != null && connected == nowConnected) {
            return;
        }
        connected = nowConnected;
        ConnectivityChangedEvent event = new ConnectivityChangedEvent(this);
        event.connected = nowConnected;
        eventBus.post(event);
    }
}

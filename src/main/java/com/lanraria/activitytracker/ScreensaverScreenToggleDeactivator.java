/*
 * Turns the system's screen-off and screen-on broadcasts into idle and activity callbacks for
 * registered listeners. Both receivers are built once in the constructor, but they are registered
 * with the context only while the listener list is non-empty. All list changes and receiver
 * registration happen under the list's lock.
 */
package com.lanraria.activitytracker;

import activitytracker.ActivityDeactivator;
import activitytracker.UserActivityListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class ScreensaverScreenToggleDeactivator implements ActivityDeactivator {

    /**
     * Serves as its own lock: every read and write, including broadcast delivery, synchronizes on
     * this list.
     */
    private final List<UserActivityListener> listeners = new ArrayList<UserActivityListener>();
    
    private BroadcastReceiver screenOnReceiver;
    private BroadcastReceiver screenOffReceiver;
    private final Context context;
    
    @Inject
    public ScreensaverScreenToggleDeactivator(Context context) {
        this.context = context;
        
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Callbacks run under the lock over a copy, so a listener may register or
                // unregister from inside its callback.
                synchronized (listeners) {
                    for (UserActivityListener listener : new ArrayList<>(listeners)) {
                        listener.handleUserIdle();
                    }
                }
            }
        };
        
        // Screen on counts as user activity; unlike the screen-off receiver, it iterates the live
        // list rather than a copy.
        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (listeners) {
                    for (UserActivityListener listener : listeners) {
                        listener.handleUserActivity();
                    }
                }
            }
        };
    }
    
    @Override
    public void dispose() {
        synchronized (listeners) {
            // Receivers are registered only while the list is non-empty, so an empty list means
            // there is nothing to unregister.
            if (!listeners.isEmpty()) {
                context.unregisterReceiver(screenOffReceiver);
                context.unregisterReceiver(screenOnReceiver);
            }
            listeners.clear();
        }
        screenOffReceiver = null;
        screenOnReceiver = null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
    
    @Override
    public void register(UserActivityListener listener) {
        synchronized (listeners) {
            if (listeners.add(listener)) {
                // ArrayList.add always returns true, so size 1 here means this is the first
                // listener, going from 0 to 1. A later add, even of the same listener, reaches
                // size 2 or more and skips registration, so each receiver is registered once.
                if (listeners.size() == 1) {
                    context.registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                    context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                }
            }
        }
    }

    @Override
    public void unregister(UserActivityListener listener) {
        synchronized (listeners) {
            if (listeners.remove(listener)) {
                // Only the removal that empties the list unregisters. remove drops one occurrence,
                // so a listener added twice must be removed twice before the receivers go.
                if (listeners.isEmpty()) {
                    context.unregisterReceiver(screenOffReceiver);
                    context.unregisterReceiver(screenOnReceiver);
                }
            }
        }
    }

}

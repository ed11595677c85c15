package com.lanraria.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Counts kiosk sessions started without an orderly exit in between. Sessions further apart than
 * the window start a new count.
 */
@Singleton
public class RestartDetector {

    static final int RESTART_LIMIT = 5;
    static final long WINDOW_MILLIS = 10 * 60 * 1000L;

    private final SharedPreferences preferences;

    @Inject
    public RestartDetector(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences("restartdetector", Context.MODE_PRIVATE);
    }

    public synchronized void increment() {
        long now = System.currentTimeMillis();
        int count = preferences.getInt("count", 0);
        if (now - preferences.getLong("last", 0L) > WINDOW_MILLIS) {
            count = 0;
        }
        preferences.edit().putInt("count", count + 1).putLong("last", now).commit();
    }

    public synchronized void reset() {
        preferences.edit().clear().commit();
    }

    public synchronized boolean hasTooManyRestarts() {
        return preferences.getInt("count", 0) >= RESTART_LIMIT
                && System.currentTimeMillis() - preferences.getLong("last", 0L) <= WINDOW_MILLIS;
    }
}

package com.lanraria.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Counts starts of the kiosk activity that were not confirmed by a ready root app. The count
 * survives restarts of the process.
 */
@Singleton
public class StartCounter {

    static final int START_LIMIT = 5;

    private final SharedPreferences preferences;
    private volatile boolean confirmed;
    private volatile boolean active = true;

    @Inject
    public StartCounter(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences("startcounter", Context.MODE_PRIVATE);
    }

    private int getCount() {
        return preferences.getInt("unconfirmedStarts", 0);
    }

    private void setCount(int count) {
        preferences.edit().putInt("unconfirmedStarts", count).commit();
    }

    public synchronized void registerStart() {
        confirmed = false;
        setCount(getCount() + 1);
    }

    public synchronized void confirmStart() {
        confirmed = true;
        setCount(0);
    }

    public boolean isStartConfirmed() {
        return confirmed;
    }

    public synchronized void reset() {
        setCount(0);
    }

    public boolean isStartLimitReached() {
        return getCount() >= START_LIMIT;
    }

    /**
     * An inactive counter (the emergency screen) no longer holds back the watchdog pings.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Called once a second by the watchdog connection. Returns whether the watchdog may be pinged:
     * not while an active start is unconfirmed, so the watchdog restarts an app that never gets
     * ready.
     */
    public boolean tick() {
        return !active || confirmed;
    }
}

/*
 * Service that holds at most one screen-policy wake lock, matching a
 * ScreenPowerControl.ScreenState sent in start intents, plus a separate forced lock used to switch
 * the screen on once. applyState swaps the current lock for one fitting the new state. A receiver
 * registered in onCreate drops the forced lock when the screen comes on. onDestroy returns to
 * DEFAULT, which releases the state lock, and unregisters that receiver.
 */
package com.lanraria.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Objects;

public class WakeLockService extends Service {

    ScreenPowerControl.ScreenState state;

    private BroadcastReceiver screenOnReceiver;
    /**
     * Kept apart from wakeLock: applyState never touches it, and it is released by the screen-on
     * receiver or in onDestroy.
     */
    private PowerManager.WakeLock forcedWakeLock;

    PowerManager.WakeLock wakeLock;

    private void applyState(ScreenPowerControl.ScreenState new_state) {
        if (this.state == new_state)
            return;
        Log.i("LanraRia", String.format("State changed: %s", new_state.name()));
        this.state = new_state;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The old lock is freed before a new one is built; for DEFAULT or any state without a case
        // below, no lock is held afterwards.
        if (this.wakeLock != null && this.wakeLock.isHeld())
            this.wakeLock.release();
        switch (new_state) {
            case SCREEN_AND_KEYBOARD_OFF:
                Log.d("sk:wls", "setting wake lock: PowerManager.PARTIAL_WAKE_LOCK");
                wakeLock = Objects.requireNonNull(powerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sk:wls");
                break;
            case SCREEN_DIMMED_KEYBOARD_OFF:
                Log.d("sk:wls", "setting wake lock: PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE");
                wakeLock = Objects.requireNonNull(powerManager).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "sk:wls");
                break;
            case SCREEN_BRIGHT_KEYBOARD_OFF:
                Log.d("sk:wls", "setting wake lock: PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE");
                wakeLock = Objects.requireNonNull(powerManager).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "sk:wls");
                break;
            case SCREEN_AND_KEYBOARD_BRIGHT:
                Log.d("sk:wls", "setting wake lock: PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE");
                wakeLock = Objects.requireNonNull(powerManager).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "sk:wls");
                break;
            default:
                wakeLock = null;
                break;
        }
        if (wakeLock != null) {
            // Not reference counted, so the single release at the next state change frees it
            // however often it was acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }

    public void wakeUp() {
        Log.i("LanraRia", "Forced wakeup.");

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (Objects.requireNonNull(powerManager).isScreenOn())
            return; // no need to force screen on again

        if (this.forcedWakeLock != null && this.forcedWakeLock.isHeld())
            this.forcedWakeLock.release();

        // Taking this lock turns the screen on, which fires ACTION_SCREEN_ON, and the receiver
        // then releases it again, so the hold is short. ON_AFTER_RELEASE keeps the screen lit for
        // a while afterwards.
        forcedWakeLock = powerManager.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "sk:wls");
        forcedWakeLock.acquire();
    }

    @Override
    public void onCreate() {
        screenOnReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if ( forcedWakeLock != null) {
                    forcedWakeLock.release();
                    forcedWakeLock = null;
                }
            }

        };

        // ACTION_SCREEN_ON is only delivered to receivers registered at runtime, so it cannot be
        // declared in a manifest instead.
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // release wakelock before shutting down
        applyState(ScreenPowerControl.ScreenState.DEFAULT);
        if ( forcedWakeLock != null)
            forcedWakeLock.release();
        unregisterReceiver(screenOnReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (intent == null) { // service got restarted
            // With no saved configuration, the restart falls back to a partial wake lock, which
            // keeps the CPU running but lets the screen turn off.
            applyState(ScreenPowerControl.ScreenState.SCREEN_AND_KEYBOARD_OFF);
        }
        else if (action != null && action.equals(
                "com.lanraria.android.WakeLockService.ACTION_SET_SCREEN_CONFIGURATION")) {
            int iscreenConfig = intent.getIntExtra("com.lanraria.android.WakeLockService.EXTRA_SCREEN_CONFIGURATION", 0x32);
            applyState(ScreenPowerControl.ScreenState.fromCode(iscreenConfig));
        }
        else if (action != null && action.equals("com.lanraria.android.WakeLockService.ACTION_WAKE_UP")) {
            wakeUp();
        }
        // START_STICKY has the system recreate the service after it is killed, passing a null
        // intent to the first branch; other actions change nothing.
        return START_STICKY;
    }

}

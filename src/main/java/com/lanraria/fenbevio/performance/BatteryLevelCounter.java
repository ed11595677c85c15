/*
 * Tracks the battery charge percentage by listening for the sticky ACTION_BATTERY_CHANGED
 * broadcast. tryInitialize registers the receiver once and seeds the value right away. Later
 * broadcasts update currentValue and run the event only when the value changes, and nextValue just
 * returns the latest value. close unregisters the receiver.
 */
package com.lanraria.fenbevio.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryLevelCounter extends CounterBase {
    private final Context context;

    private BroadcastReceiver batteryLevelReceiver;

    /**
     * Last computed percentage, from 0 to 100, written by the receiver and read by nextValue.
     */
    private float currentValue = 0;

    private boolean init = false;

    public BatteryLevelCounter(Context context, CounterDefinition counterDefinition) {
        super(counterDefinition);
        this.context = context;
    }

    private void initReceivers() {
        batteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The seeding call at the end of initReceivers passes null when no sticky
                // broadcast exists yet, and that case is read as 100 percent.
                if (intent == null) {
                    if (100f != currentValue) {
                        currentValue = 100f;
                        event.run();
                    }
                    return;
                }

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Missing or invalid extras reset the value to 0 without running the event.
                if (level < 0 || scale <= 0) {
                    currentValue = 0f;
                    return;
                }

                // Truncates to a whole percent: level 37 of scale 50 gives 74, and level 1 of
                // scale 3 gives 33.
                float val = (int) (level * 100.0f / scale);
                if (val != currentValue) {
                    currentValue = val;
                    event.run();
                }
            }
        };

        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // For a sticky broadcast, registerReceiver returns the last intent. That intent goes
        // straight into onReceive, so a value exists before the next change.
        Intent intent = context.registerReceiver(this.batteryLevelReceiver, batteryLevelFilter);

        batteryLevelReceiver.onReceive(this.context, intent);
    }

    @Override
    public void close() {
        try {
            if (null != batteryLevelReceiver) {
                // Unregistering a receiver that is not registered throws, so the exception is
                // swallowed.
                context.unregisterReceiver(batteryLevelReceiver);
            }
        } catch(Exception ignored) {}
        batteryLevelReceiver = null;
    }

    @Override
    public boolean isInitialized() {
        return init;
    }

    @Override
    public float nextValue() {
        return currentValue;
    }

    @Override
    public boolean tryInitialize() {
        if (!isInitialized()) {
            initReceivers();
            init = true;
        }
        return true;
    }
}

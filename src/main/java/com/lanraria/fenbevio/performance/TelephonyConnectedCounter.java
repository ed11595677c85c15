/*
 * Reports whether mobile data is connected, as 1 or 0. tryInitialize registers one connectivity
 * broadcast receiver that re-reads TelephonyManager's data state and runs the inherited event when
 * the cached value flips. nextValue reads the state directly rather than the cache. If no
 * telephony service exists, nothing is registered and every reading is 0.
 */
package com.lanraria.fenbevio.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

public class TelephonyConnectedCounter extends CounterBase { 
	
	private boolean init = false;
	private final Context context;
    /**
     * Last state seen by the receiver, used only to detect changes; starts false, so an initially
     * disconnected state fires no event.
     */
    private boolean value = false;

    public final TelephonyManager telephonyManager;
    private BroadcastReceiver receiver;


    public TelephonyConnectedCounter(Context context, CounterDefinition counterDefinition) {
        super(counterDefinition);
        this.context = context;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }



    @Override
    public boolean isInitialized() {
        return this.init;
    }

    @Override
    public void close() {
        // Exceptions from unregistering are ignored and the reference is cleared either way, so
        // close cannot throw.
        try {
            if (this.receiver != null) {
                    this.context.unregisterReceiver(this.receiver);
            }
        }
        catch (Exception ex) {}

        this.receiver = null;
    }

    @Override
    public boolean tryInitialize() {
        // Already initialized means init is true, so this returns true without registering again.
        if (this.isInitialized()) return this.init;

        if (this.telephonyManager != null) {
            this.receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean newValue = TelephonyConnectedCounter.this.readValue();
                    if (newValue != value) {
                        value = newValue;
                        event.run();
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            this.context.registerReceiver(this.receiver, intentFilter);
        }

        // Set even when there is no telephony service, so later calls do not retry the lookup.
        this.init = true;
        return true;
    }

    @Override
    public float nextValue() {

        boolean connected = this.readValue();

        if (connected) return 1.0f;
        else return 0.0f;
    }


    private boolean readValue() {
        // Only DATA_CONNECTED counts; every other data state reads as 0.
        return this.telephonyManager != null && this.telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED;
    }
}

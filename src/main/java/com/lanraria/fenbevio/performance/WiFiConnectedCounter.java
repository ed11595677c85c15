/*
 * Reports whether Wi-Fi is associated with a network, as 1 or 0. tryInitialize registers one
 * connectivity broadcast receiver that re-reads WifiManager and runs the inherited event when the
 * cached flag flips. nextValue queries WifiManager directly instead of reading the cache. Without
 * a Wi-Fi service, nothing is registered and every reading is 0.
 */
package com.lanraria.fenbevio.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WiFiConnectedCounter extends CounterBase {

    private boolean init = false;

    private final Context context;

    private final WifiManager  wifiManager;

    /**
     * Last state seen by the receiver, used only to detect changes; starts false.
     */
    private boolean value = false;

    private BroadcastReceiver receiver;


    public WiFiConnectedCounter(Context context, CounterDefinition counterDefinition) {
        super(counterDefinition);

        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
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
        if (this.isInitialized()) return true;

        if (this.wifiManager != null) {
            this.receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean newValue = WiFiConnectedCounter.this.readValue();
                    if (newValue != value) {
                        value = newValue;
                        event.run();
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            this.context.registerReceiver(this.receiver, intentFilter);
        }

        // Set even when there is no Wi-Fi service, so later calls do not retry.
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
        if (this.wifiManager != null) {

            WifiInfo connectionInfo = this.wifiManager.getConnectionInfo();

            // A network id of -1 means no network is associated; the radio must also be enabled
            // for a reading of 1.
            return connectionInfo != null && connectionInfo.getNetworkId() != -1 && this.wifiManager.isWifiEnabled();
        }

        return false;

    }
}

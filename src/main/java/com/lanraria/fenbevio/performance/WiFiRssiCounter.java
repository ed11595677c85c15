/*
 * Averages the Wi-Fi signal level on a 0–100 scale between nextValue calls. tryInitialize seeds an
 * accumulator with the current level and registers an RSSI-change receiver. Each broadcast adds
 * the new level and runs the inherited event once the accumulator spans more than one minute.
 * nextValue averages the values and restarts the accumulator.
 */
package com.lanraria.fenbevio.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WiFiRssiCounter extends CounterBase {
	 
	private boolean init = false;

	private final Context context; 
	
    private BroadcastReceiver receiver;
    
    private PerformanceValueAccumulator value;



	public WiFiRssiCounter(Context context, CounterDefinition counterDefinition) {
		super(counterDefinition);
		
		this.context = context; 
	}
	
	@Override
	public boolean isInitialized() {
		return this.init;
	}

	@Override 
	public void close() {		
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
		if (this.isInitialized()) return this.init;
		
		final WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		float currentValue = 0.0f; 
		final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		
		if (connectionInfo != null) { 
			// Asking for 101 levels yields 0 to 100, so the level reads directly as a percentage.
			currentValue = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 101);
		}
		
		this.value = new PerformanceValueAccumulator(currentValue);
		
		this.receiver = new BroadcastReceiver() { 
			@Override
		    public void onReceive(Context context, Intent intent) {
				// A missing extra defaults to 0 dBm, which calculateSignalLevel maps to the top
				// level.
				int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
				
				WiFiRssiCounter.this.value.addValue(WifiManager.calculateSignalLevel(rssi, 101));
				
				if (WiFiRssiCounter.this.value.getDurationInMin() > 1.0f) {
					WiFiRssiCounter.this.event.run(); 
				}
		    }
		};
		
		IntentFilter intentFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
		this.context.registerReceiver(this.receiver, intentFilter);
				
		this.init = true;
		return true;
	}
		
	@Override
	public float nextValue() {
		// The accumulator is null only before tryInitialize has run.
		if (this.value == null) return 0.0f;
		else { 
			return this.value.getAvgValueAndRestart();
		}
	}	
	
}

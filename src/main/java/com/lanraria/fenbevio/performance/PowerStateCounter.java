/*
 * Reports whether the device is plugged into power, as 1 or 0, by watching sticky battery-change
 * broadcasts. tryInitialize registers one receiver and at once feeds it the sticky intent returned
 * by registration, so the cached flag is correct before any new broadcast arrives. Each change of
 * the flag runs the inherited event. nextValue only reads the cached flag, and close unregisters
 * the receiver.
 */
package com.lanraria.fenbevio.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

public class PowerStateCounter extends CounterBase {
	private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.PerformanceCounter"); 

	private final Context context; 

	/**
	 * Cached plugged state, written only by the receiver; starting false means an unplugged first
	 * reading fires no event.
	 */
	private boolean currentValue = false;

	private boolean init = false;

	private BroadcastReceiver batteryLevelReceiver;
	

	public PowerStateCounter(Context context, CounterDefinition counterDefinition) {
		super(counterDefinition);
		this.context = context; 
	}
	
    
	@Override
	public boolean isInitialized() {
		return init;
	}

	@Override 
	public void close() {
		try {
			// Exceptions from unregistering are ignored and the reference is cleared either way,
			// so close cannot throw.
			if (this.batteryLevelReceiver != null) { 
				this.context.unregisterReceiver(this.batteryLevelReceiver);
			}
		}
		catch (Exception ex) {}
		
		this.batteryLevelReceiver = null;
	}

	@Override
	public boolean tryInitialize() {
		if (!isInitialized()) {
			this.initReceivers();			
			
			this.init = true;
		}
		
		// Returns true on every call, including repeated ones, since registration here reports no
		// failure.
		return true;
	}
	
	@Override
	public float nextValue() {
		if (this.currentValue) return 1.0f;
		return 0.0f;
	}
	

	private void initReceivers()
    {		 	         
         this.batteryLevelReceiver = new BroadcastReceiver() {
             @Override
             public void onReceive(Context context, Intent intent) {            	 

            	 if (intent != null) {
            		 int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            		 
            		 Log.Trace(String.format("Power state '%d' (USSB=%d, AC=%d).", plugged, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_AC));
            		 
            		 // EXTRA_PLUGGED is 0 on battery, so any other value counts as charging,
            		 // including the -1 default when the extra is missing.
            		 boolean charging = (plugged != 0);

	      	    	 if (charging != currentValue) {
	      	    		 currentValue = charging;
	      	    		 event.run(); 
	      	    	 }
            	 }
            	 else { 
            		 // currently on charger
            		 
            		 Log.Trace(String.format("Power state '%d' (USSB=%d, AC=%d).", BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_AC));


             		// registerReceiver returns null when no sticky battery intent exists; that
             		// case is read as plugged in, and the event runs only on a false-to-true
             		// change.
             		if (currentValue == false) {
             			 currentValue = true;
             			 event.run(); 
             		}
            	 } 
                             	 
             }
         };
         
         IntentFilter intentFilter =  new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
         // Registering for ACTION_BATTERY_CHANGED returns the current sticky intent; passing it
         // straight to onReceive seeds currentValue synchronously, and runs the event immediately
         // if the device is already plugged in.
         Intent currentBatteryState = this.context.registerReceiver(this.batteryLevelReceiver, intentFilter);
         this.batteryLevelReceiver.onReceive(this.context, currentBatteryState);      
    }
}

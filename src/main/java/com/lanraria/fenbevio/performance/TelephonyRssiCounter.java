/*
 * Averages cellular signal strength as a percentage between nextValue calls. A PhoneStateListener
 * converts each signal callback to 0–100, using ASU for GSM and dBm for EVDO or CDMA, and adds it
 * to a PerformanceValueAccumulator. It runs the inherited event once the accumulator spans more
 * than two minutes. nextValue takes the average and restarts the accumulator, and close stops
 * listening.
 */
package com.lanraria.fenbevio.performance;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class TelephonyRssiCounter extends CounterBase {
	
	private boolean init = false;

    public final TelephonyManager telephonyManager;

	private final Context context; 
	
	private final MyPhoneStateListener listener;
    
    private PerformanceValueAccumulator value;


	public TelephonyRssiCounter(Context context, CounterDefinition counterDefinition) {
		super(counterDefinition);
		
		this.context = context;
		
		this.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		this.listener = new MyPhoneStateListener(this);
		this.value = new PerformanceValueAccumulator(0);
	}
	

	@Override
	public boolean isInitialized() {
		return this.init;
	}

	@Override 
	public void close() {		
		if (this.telephonyManager != null) {
			// LISTEN_NONE removes the listener, but init stays true, so tryInitialize will not
			// listen again after close.
			this.telephonyManager.listen(this.listener, PhoneStateListener.LISTEN_NONE);
		}
	}

	@Override
	public boolean tryInitialize() {
		if (this.isInitialized()) return this.init;
		
		if (this.telephonyManager != null) {
			this.telephonyManager.listen(this.listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		
		this.init = true;
		return true;
	}
		
	@Override
	public float nextValue() { 
		if (this.value == null) return 0.0f;
		else { 
			return this.value.getAvgValueAndRestart();
		}
	}

	
	private class MyPhoneStateListener extends PhoneStateListener {

			/**
			 * The same instance as the enclosing counter; used only to reach its event.
			 */
			private final TelephonyRssiCounter counter;
			
			public MyPhoneStateListener(TelephonyRssiCounter counter) {
				this.counter = counter;
			}
			
			private int asuToProcent(int gsmSignalStrength) {
				// GSM ASU readings above 32, such as the 99 reported when unknown, map to 0; e.g.
				// 16 gives 16 * 100 / 32 = 50.
				if (gsmSignalStrength > 32) return 0;
				return gsmSignalStrength * 100 / 32; 
			}
			
			@Override
		    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				int signal = 0;
				
				if (signalStrength.isGsm()) { 
					signal = asuToProcent(signalStrength.getGsmSignalStrength());
				}
				else {  
					// EVDO dBm is preferred, then CDMA; a non-negative reading is treated as
					// unavailable.
					if (signalStrength.getEvdoDbm() < 0) { 
						signal = signalStrength.getEvdoDbm();
					}
					else if (signalStrength.getCdmaDbm() < 0) { 
						signal = signalStrength.getCdmaDbm();
					}
					else {
						signal = 0;
					}
										
					// Converts the dBm value to percentage.
					if (signal < 0) {
						// Converts dBm to ASU with (dBm + 113) / 2 before scaling; e.g. -85 gives
						// 14, then 14 * 100 / 32 = 43.
						signal = asuToProcent(Math.round(((signal + 113) / 2.0f)));
					}
				}
				
				if (TelephonyRssiCounter.this.value == null) { 
					TelephonyRssiCounter.this.value = new PerformanceValueAccumulator(signal);
				}
				else {
					TelephonyRssiCounter.this.value.addValue(signal);
				}
				
				// trigger event if greater than 2 min
				if (TelephonyRssiCounter.this.value.getDurationInMin() > 2.0f) { 
					// Runs on every later callback for as long as the duration stays above two
					// minutes.
					counter.event.run();				
				}
				
		        super.onSignalStrengthsChanged(signalStrength);
		    }			
		}

	
}

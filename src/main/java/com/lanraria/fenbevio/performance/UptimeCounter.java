/*
 * Reports seconds since boot, not counting deep sleep, from SystemClock.uptimeMillis; it needs no
 * initialization.
 */
package com.lanraria.fenbevio.performance;

import android.os.SystemClock;

public class UptimeCounter extends CounterBase {

	public UptimeCounter(CounterDefinition counterDefinition) {
		super(counterDefinition);
	}

	@Override
	public float nextValue() {
		return SystemClock.uptimeMillis() / 1000f;  
	}

	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override 
	public boolean tryInitialize() {
		return true;
	}
	

}

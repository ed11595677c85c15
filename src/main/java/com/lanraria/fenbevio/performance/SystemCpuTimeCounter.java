/*
 * Reports the percentage of all CPU time spent in system (kernel) mode between consecutive
 * nextValue calls, using the inherited CpuTimeCounter stats. The first call only stores a baseline
 * and returns 0.
 */
package com.lanraria.fenbevio.performance;

import java.io.IOException;

public class SystemCpuTimeCounter extends CpuTimeCounter {

    public SystemCpuTimeCounter(CounterDefinition counterDefinition) {
        super(counterDefinition);
    }
	
	@Override
	public float nextValue() {
		if (!this.canReadUsage) return 0;
		
		if (this.prevInfo == null) { 
			try {
				this.prevInfo = this.readUsage();
			}
			catch (IOException ex) 
			{}
			
			return 0f;
		}
		
		long all = this.prevInfo.iowait + this.prevInfo.irq + this.prevInfo.nice + this.prevInfo.softirq + this.prevInfo.system + this.prevInfo.user + this.prevInfo.idle;
		long work = this.prevInfo.system;
		
		try { 
			this.prevInfo = this.readUsage();
		}
		catch (IOException ex) 
		{ return 0f; }

		// Both values become deltas since the previous sample; e.g. the total rising by 1000 with
		// system rising by 50 gives 5.0, and a zero total returns 0.
		all = this.prevInfo.iowait + this.prevInfo.irq + this.prevInfo.nice + this.prevInfo.softirq + this.prevInfo.system + this.prevInfo.user + this.prevInfo.idle - all;
		work = this.prevInfo.system - work;
				
		if (all == 0) return 0;
		else return work / (float)all * 100f; 
	}

		
}

/*
 * Reports the overall CPU busy percentage, meaning all non-idle time over total time, between
 * consecutive nextValue calls. It uses the CpuTimeCounter stats, and the first call only stores a
 * baseline and returns 0.
 */
package com.lanraria.fenbevio.performance;

import java.io.IOException;

public class TotalCpuTimeCounter extends CpuTimeCounter {

    public TotalCpuTimeCounter(CounterDefinition counterDefinition) {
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
		
		long work = this.prevInfo.iowait + this.prevInfo.irq + this.prevInfo.nice + this.prevInfo.softirq + this.prevInfo.system + this.prevInfo.user;
		// Adding and then subtracting idle leaves work as the non-idle sum, and all becomes
		// non-idle plus idle.
		work += this.prevInfo.idle;
		
		work -= this.prevInfo.idle;

		long all = work + this.prevInfo.idle;
		
		try { 
			this.prevInfo = this.readUsage();
		}
		catch (IOException ex) { return 0f; }

		all = this.prevInfo.iowait + this.prevInfo.irq + this.prevInfo.nice + this.prevInfo.softirq + this.prevInfo.system + this.prevInfo.user + this.prevInfo.idle - all;
		// Both become deltas; e.g. the total rising by 1000 while non-idle rises by 250 gives
		// 25.0.
		work = this.prevInfo.iowait + this.prevInfo.irq + this.prevInfo.nice + this.prevInfo.softirq + this.prevInfo.system + this.prevInfo.user - work;
				
		if (all == 0) return 0;
		else return work / (float)all * 100f; 
	}
	
	
}

/*
 * Reports this process's memory use, preferring a native SysInfoManager reading and falling back
 * to ActivityManager's total private dirty size. It needs no setup, so both initialization methods
 * return true.
 */
package com.lanraria.fenbevio.performance;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import sysinfo.SysInfoManager;

public class ProcessMemoryUsageCounter extends CounterBase {

	private final Context context;
	private final int[] pids;
		
	public ProcessMemoryUsageCounter(Context context, CounterDefinition counterDefinition) {
		super(counterDefinition);
		this.context = context;
		this.pids = new int[] {android.os.Process.myPid()};
	}


	@Override
	public float nextValue() {
		
		long[] resultFromNative = SysInfoManager.getProcessMemoryInfo(this.pids[0]);
		
		// A null result or -1 in the first slot marks a failed native read.
		if (resultFromNative != null && resultFromNative[0] != -1) {
			return resultFromNative[0];
		}
		
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
						
		Debug.MemoryInfo[] memoryInfoList = activityManager.getProcessMemoryInfo(pids);
		
		if (memoryInfoList.length > 0) {
			// getTotalPrivateDirty is reported in kilobytes; multiplying by 1024 gives bytes.
			return memoryInfoList[0].getTotalPrivateDirty() * 1024;
		}
		
		return 0;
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

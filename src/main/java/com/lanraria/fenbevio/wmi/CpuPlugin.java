/*
 * Reports one instance that describes the processor, built from Build fields, the runtime's
 * processor count and the arrays returned by SysInfoManager. cpuInfo is read once at the start and
 * reused for both Name and Serial. A failure anywhere is logged and yields an empty list.
 */
package com.lanraria.fenbevio.wmi;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import sysinfo.SysInfoManager;

public class CpuPlugin extends WmiPlugin {
	
	public CpuPlugin() {}
	
	@Override
	public List<WmiInstance> getData() {
		List<WmiInstance> instances = new ArrayList<WmiInstance>(1);
		
		try {
			WmiInstance instance = new WmiInstance("computer");
			
			String[] cpuInfo = SysInfoManager.getCpuInfo();
			
			if (hasColumn("Manufacturer")) {
				instance.properties.add(new WmiProperty("Manufacturer", WmiPlugin.STRING, Build.MANUFACTURER));
			}

			// Checking both the array and its element keeps a missing name out of the report
			// instead of adding a null value.
			if (hasColumn("Name") && cpuInfo != null && cpuInfo[0] != null) {
				instance.properties.add(new WmiProperty("Name", WmiPlugin.STRING, cpuInfo[0]));
			}
			
			if (hasColumn("NumberOfCores")) {
				instance.properties.add(new WmiProperty("NumberOfCores", WmiPlugin.INT32, Integer.toString(Runtime.getRuntime().availableProcessors())));
			}

			if (hasColumn("MaxClockSpeed")) {
				long[] cpuFreqs = SysInfoManager.getCpuFrequency();
				
				if (cpuFreqs != null && cpuFreqs[1] != -1) {
					// Element 1 of the frequency array is divided by 1000, so 1800000 becomes
					// "1800". A value of -1 marks it unknown, and the property is then omitted.
					instance.properties.add(new WmiProperty("MaxClockSpeed", WmiPlugin.STRING, String.valueOf(cpuFreqs[1] / 1000)));
				}
			}
			
			if (hasColumn("Architecture")) {
				instance.properties.add(new WmiProperty("Architecture", WmiPlugin.STRING, Build.CPU_ABI));
			}
			
			if (hasColumn("Serial") && cpuInfo != null && cpuInfo[2] != null) {
				instance.properties.add(new WmiProperty("Serial", WmiPlugin.STRING, cpuInfo[2]));
			}
			
			instances.add(instance);
		} catch (Throwable t) {
			Log.Warn(t, "Failed to get CPU information. Exception: " + t.getMessage());
		}
		
		return instances;
	}

}

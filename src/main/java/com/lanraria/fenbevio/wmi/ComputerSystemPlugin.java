/*
 * Reports one "computer" instance that describes the device: manufacturer, model and product
 * joined by a slash, device name, processor count, total memory and a fixed page-file flag. Each
 * property is added only when hasColumn accepts its column name. Any exception is logged, so the
 * caller gets an empty list instead of an error.
 */
package com.lanraria.fenbevio.wmi;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import sysinfo.SysInfoManager;

/**
 * WMI plugin that provides general computer information.
 */
public class ComputerSystemPlugin extends WmiPlugin {

	// context used to query memory information.
	private final Context context;
	
	// instantiates computer system wmi plugin.
	public ComputerSystemPlugin(Context context) {
		this.context = context;
	}
	
	// Get computer system instance for the plugin.
	@Override
	public List<WmiInstance> getData() {
		List<WmiInstance> instances = new ArrayList<WmiInstance>(1);
		
		try {
			WmiInstance instance = new WmiInstance("computer");
			
			if (hasColumn("Manufacturer")) {
				instance.properties.add(new WmiProperty("Manufacturer", WmiPlugin.STRING, Build.MANUFACTURER));
			}
			
			if (hasColumn("Model")) {
				// Joins model and product with a slash, so model "X1" and product "x1eu" give
				// "X1/x1eu".
				instance.properties.add(new WmiProperty("Model", WmiPlugin.STRING, Build.MODEL + "/" + Build.PRODUCT));
			}
			
			if (hasColumn("SystemType")) {
				instance.properties.add(new WmiProperty("SystemType", WmiPlugin.STRING, Build.DEVICE));
			}
			
			if (hasColumn("NumberOfProcessors")) {
				instance.properties.add(new WmiProperty("NumberOfProcessors", WmiPlugin.INT32, Integer.toString(Runtime.getRuntime().availableProcessors())));
			}

			if (hasColumn("TotalPhysicalMemory")) {
				long total = SysInfoManager.getMemoryInfo(context)[0];
				
				// A value of -1 from getMemoryInfo is treated as unknown, so the property is left
				// out rather than reported as a negative size.
				if (total != -1) {
					instance.properties.add(new WmiProperty("TotalPhysicalMemory", WmiPlugin.LONG, Long.toString(total)));
				}
			}
			
			// The page file is always reported as automatically managed.
			if (hasColumn("AutomaticManagedPagefile")) {
				instance.properties.add(new WmiProperty("AutomaticManagedPagefile", WmiPlugin.BOOL, "true"));
			}
			
			instances.add(instance);
		} catch (Throwable t) {
			Log.Warn(t, "Failed to get computer system information. Exception: " + t.getMessage());
		}
		
		return instances;
	}
}

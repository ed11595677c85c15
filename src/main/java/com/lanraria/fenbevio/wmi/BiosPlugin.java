/*
 * Builds one instance named "computer" from the device manufacturer and the Android release
 * string. Each property is added only when hasColumn accepts its name, and a failure is printed
 * and leaves the list empty.
 */
package com.lanraria.fenbevio.wmi;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class BiosPlugin extends WmiPlugin {

	@Override
	public List<WmiInstance> getData() {
		List<WmiInstance> instances = new ArrayList<WmiInstance>(1);
		
		try {
			WmiInstance instance = new WmiInstance("computer");
			
			if (hasColumn("Manufacturer")) {
				instance.properties.add(new WmiProperty("Manufacturer", WmiPlugin.STRING, Build.MANUFACTURER));
			}

			if (hasColumn("Version")) {
				instance.properties.add(new WmiProperty("Version", WmiPlugin.STRING, Build.VERSION.RELEASE));
			}
			
			instances.add(instance);
		} catch (Throwable t) {
			System.out.print("Failed computer system wmi information: " + t.getMessage());
		}
		
		return instances;
	}

}

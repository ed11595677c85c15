/*
 * Reports external and internal storage as two volume instances, with size and free space taken
 * from FileUtils through the injected Environment. getData calls the external helper first and
 * runs each helper in its own try, so a failure in one leaves the other in the list. Both entries
 * carry free space, and both carry the same DriveType value.
 */
package com.lanraria.fenbevio.wmi;

import app.files.FileUtils;

import com.lanraria.objectmodel.system.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * WMI plugin that provide reports about local (External and Internal) disks.
 */
public class LocalDiskDrivePlugin extends WmiPlugin {

	// environment to check information about disks.
	private Environment environment;
	
	/**
	 * A null environment is rejected here because both helpers pass it to FileUtils on every call.
	 */
	public LocalDiskDrivePlugin(Environment environment) {
		if (environment == null) {
			throw new IllegalArgumentException("environment is null.");
		}
		
		this.environment = environment;
	}
	
	// Get actual report for the data storage disk.
	private WmiInstance getDataStorageInfo() {
		WmiInstance instance = new WmiInstance("Internal");
		
		if (hasColumn("VolumeName")) {
			instance.properties.add(new WmiProperty("VolumeName", WmiPlugin.STRING, "Data"));
		}
		
		if (hasColumn("Description")) {
			instance.properties.add(new WmiProperty("Description", WmiPlugin.STRING, "Data storage"));
		}

		if (hasColumn("Size")) {
			instance.properties.add(new WmiProperty("Size", WmiPlugin.LONG, Long.toString(FileUtils.getDataTotalBytes(environment))));
		}

		if (hasColumn("FreeSpace")) {
			// FreeSpace uses the available-byte count that FileUtils gives for the data partition,
			// paired with the total-byte count used for Size.
			instance.properties.add(new WmiProperty("FreeSpace", WmiPlugin.LONG, Long.toString(FileUtils.getDataAvailableBytes(environment))));
		}
		
		if (hasColumn("DriveType")) {
			// DriveType is the fixed value 3 for both volumes and is not read from the device.
			instance.properties.add(new WmiProperty("DriveType", WmiPlugin.INT32, Integer.toString(3)));
		}
		
		return instance;
	}
	
	// Get actual report for the external storage disk.
	private WmiInstance getExternalStorageInfo() {
		WmiInstance instance = new WmiInstance("External");
		
		if (hasColumn("VolumeName")) {
			instance.properties.add(new WmiProperty("VolumeName", WmiPlugin.STRING, "External"));
		}
		
		if (hasColumn("Description")) {
			instance.properties.add(new WmiProperty("Description", WmiPlugin.STRING, "External data storage"));
		}

		if (hasColumn("Size")) {
			instance.properties.add(new WmiProperty("Size", WmiPlugin.LONG, Long.toString(FileUtils.getExternalStorageTotalSpace(environment))));
		}

		if (hasColumn("FreeSpace")) {
			// Size and FreeSpace come from separate calls, so the two values can reflect slightly
			// different moments if storage changes in between.
			instance.properties.add(new WmiProperty("FreeSpace", WmiPlugin.LONG, Long.toString(FileUtils.getExternalStorageFreeSpace(environment))));
		}

		if (hasColumn("DriveType")) {
			instance.properties.add(new WmiProperty("DriveType", WmiPlugin.INT32, Integer.toString(3)));
		}

		return instance;
	}
	
	// Gets disk drive instances.
	@Override
	public List<WmiInstance> getData() {
		List<WmiInstance> instances = new ArrayList<WmiInstance>();
		
		try {
			instances.add(getExternalStorageInfo());
		} catch (Throwable t) {
			System.out.print("Failed getting SD card wmi information: " + t.getMessage());
		}
		
		try {
			instances.add(getDataStorageInfo());
		} catch (Throwable t) {
			System.out.print("Failed data storage wmi information: " + t.getMessage());
		}
		
		return instances;
	}
	
}

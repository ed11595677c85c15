/*
 * Reports two disk instances, external storage and then internal data storage, each built by its
 * own helper from the injected Environment and sizes from FileUtils. getData wraps each helper in
 * its own try, so a failure in one still returns the other. The list therefore holds zero, one or
 * two entries. Properties appear only when hasColumn accepts their names.
 */
package com.lanraria.fenbevio.wmi;

import app.files.FileUtils;

import com.lanraria.objectmodel.system.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * WMI plugin that provide reports about physical (Internal and External) disks.
 */
public class DiskDrivePlugin extends WmiPlugin {

	// environment to check information about disks.
	private Environment environment;
	
	/**
	 * A null environment is rejected at construction because both helpers dereference it on every
	 * call.
	 */
	public DiskDrivePlugin(Environment environment) {
		if (environment == null) {
			throw new IllegalArgumentException("environment is null.");
		}
		
		this.environment = environment;
	}
	
	// Get actual report for the data storage disk.
	private WmiInstance getDataStorageInfo() {
		WmiInstance instance = new WmiInstance("Internal");

		long total;
		
		if (hasColumn("Model")) {
			instance.properties.add(new WmiProperty("Model", WmiPlugin.STRING, "Inernal data storage"));
		}
		
		if (hasColumn("Description")) {
			instance.properties.add(new WmiProperty("Description", WmiPlugin.STRING, "(Standard disk drives)"));
		}
		
		if (hasColumn("Size")) {
			// Size is the total byte count of the data partition as FileUtils reports it, written
			// as a decimal string.
			total = FileUtils.getDataTotalBytes(environment);
			instance.properties.add(new WmiProperty("Size", WmiPlugin.LONG, Long.toString(total)));
		}
		
		if (hasColumn("Status")) {
			instance.properties.add(new WmiProperty("Status", WmiPlugin.STRING, "OK"));
		}
		
		return instance;
	}
	
	// Get actual report for the external storage disk.
	private WmiInstance getExternalStorageInfo() {
		long total;

		String state = environment.getEnvironment().getExternalStorageState();
		String status = "Unmounted";

		// Any state other than "mounted" or "mounted_ro" keeps the default "Unmounted". A null
		// state makes the String switch throw, which getData catches, so the external instance is
		// left out.
		switch (state) {
			case "mounted":
				status = "Mounted/Writable";
				break;
				
			case "mounted_ro":
				status ="Mounted/Read only";
				break;
		}
		
		WmiInstance instance = new WmiInstance("External");
		
		if (hasColumn("Model")) {
			instance.properties.add(new WmiProperty("Model", WmiPlugin.STRING, environment.isExternalStorageRemovable() ? "Removable external storage" : "Unremovable external storage"));
		}
		
		if (hasColumn("Description")) {
			instance.properties.add(new WmiProperty("Description", WmiPlugin.STRING, "(Standard disk drives)"));
		}
		
		if (hasColumn("Size")) {
			total = FileUtils.getExternalStorageTotalSpace(environment);
			instance.properties.add(new WmiProperty("Size", WmiPlugin.LONG, Long.toString(total)));
		}
		
		if (hasColumn("Status")) {
			instance.properties.add(new WmiProperty("Status", WmiPlugin.STRING, status));
		}
		
		return instance;
	}
	
	// Gets disk drive instances.
	@Override
	public List<WmiInstance> getData() {
		// The capacity of 2 matches the two helpers called below. External storage is attempted
		// first, so it comes before the internal entry when both succeed.
		List<WmiInstance> instances = new ArrayList<WmiInstance>(2);
		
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

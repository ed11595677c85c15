/*
 * Lists installed packages as "InstalledApps" instances sorted by package name, skipping any
 * package whose versionName is null. Each entry can carry the label, package name, version and the
 * later of its install and update times. Any exception stops collection silently and returns the
 * instances added before it.
 */
package com.lanraria.fenbevio.wmi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class InstalledSoftwarePlugin extends WmiPlugin {

	private final Context context;
	
	public InstalledSoftwarePlugin(Context context) {
		this.context = context;
	}
	
	// Gets wmi instances.
	@Override
	public List<WmiInstance> getData() {
		List<WmiInstance> instances = new ArrayList<WmiInstance>();
		
		try {
			//get list of all installed packages and generate collection of package informations.
			PackageManager packageManager = context.getPackageManager();
			List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
			
			PackageInfo[] packages = packageInfos.toArray(new PackageInfo[packageInfos.size()]);
			
			// Sorts by packageName with String.compareTo, which compares character codes, so
			// "com.b" comes before "com.ba" and uppercase letters sort before lowercase ones.
			Arrays.sort(packages, (PackageInfo left, PackageInfo right) -> left.packageName.compareTo(right.packageName));
			
			// Fill information container.
			for (PackageInfo packageInfo: packages) {
				WmiInstance instance = new WmiInstance("InstalledApps");
				
				// skip packages with no version name.
				if (packageInfo.versionName == null) {
					continue;
				}
				
				if (hasColumn("DisplayName")) {
					instance.properties.add(new WmiProperty("DisplayName", WmiPlugin.STRING, packageInfo.applicationInfo.loadLabel(packageManager).toString()));
				}
				
				if (hasColumn("Name")) {
					instance.properties.add(new WmiProperty("Name", WmiPlugin.STRING, packageInfo.packageName));
				}
				
				if (hasColumn("DisplayVersion")) {
					instance.properties.add(new WmiProperty("DisplayVersion", WmiPlugin.STRING, packageInfo.versionName));
				}
				
				if (hasColumn("InstallDate")) {
					// Uses the later of the install and update times, so first=1000 and last=5000
					// report 5000 ms since the epoch. Joda DateTime's toString formats it as
					// ISO-8601 in the default time zone.
					instance.properties.add(new WmiProperty("InstallDate", WmiPlugin.STRING, new DateTime(Math.max(packageInfo.firstInstallTime, packageInfo.lastUpdateTime)).toString()));
				}
				
				instances.add(instance);
			}
		} catch (Throwable t) {
			// exceptions are ignored.
		}
		
		return instances;
	}

}

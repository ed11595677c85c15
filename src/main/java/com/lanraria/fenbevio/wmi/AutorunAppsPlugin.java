package com.lanraria.fenbevio.wmi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides information about applications that should be started on device boot.
 */
public class AutorunAppsPlugin extends WmiPlugin {
	
	// access to application package manager
	private final Context context;
	
	// instantiates AutorunApps wmi plugin.
	public AutorunAppsPlugin(Context context) {
		// context is stored unchecked; a null context surfaces later, inside getData, where the
		// failure is swallowed.
		this.context = context;
	}
	
	// Get autorun instances for the wmi.
	@Override
	public List<WmiInstance> getData() {
		// Any failure while collecting returns only the instances gathered before it, or an empty
		// list if the query itself fails.
		List<WmiInstance> instances = new ArrayList<WmiInstance>();
		
		try {
			// get package manager and list of broadcast receivers.
			PackageManager packageManager = context.getPackageManager();
			// One instance is produced per boot receiver, so an app with several boot receivers
			// appears several times.
			List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
			
			// finds associated boot receivers and provides information about it.
			for (int i = 0; i < receivers.size(); i++) {
				ResolveInfo info = receivers.get(i);
				WmiInstance instance = new WmiInstance("autorun");
				
				if (hasColumn("Caption")) {
					instance.properties.add(new WmiProperty("Caption", WmiPlugin.STRING, info.loadLabel(packageManager).toString()));
				}
				
				if (hasColumn("Command")) {
					// Command is the package file name and Location its directory, e.g.
					// /a/b/base.apk gives base.apk and /a/b.
					instance.properties.add(new WmiProperty("Command", WmiPlugin.STRING, new File(info.activityInfo.applicationInfo.publicSourceDir).getName()));
				}
				
				if (hasColumn("Location")) {
					instance.properties.add(new WmiProperty("Location", WmiPlugin.STRING, new File(info.activityInfo.applicationInfo.publicSourceDir).getParent()));
				}
				
				instances.add(instance);
			}
		} catch (Throwable t) {}
		
		return instances;
	}

}

package sysinfo;

import android.os.Environment;

import java.io.File;

/**
 * The device's storage locations, as android.os.Environment reports them.
 */
public class EnvironmentConfig {
	public File getDataDirectory() {
		return Environment.getDataDirectory();
	}

	public File getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	public String getExternalStorageState() {
		return Environment.getExternalStorageState();
	}

	public boolean isExternalStorageRemovable() {
		return Environment.isExternalStorageRemovable();
	}
}

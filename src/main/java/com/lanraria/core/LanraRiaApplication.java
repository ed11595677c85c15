package com.lanraria.core;

import android.app.Application;

import com.google.inject.Stage;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import roboguice.RoboGuice;

/**
 * The app's process-wide state: the RoboGuice injector with the app's module, and the shared
 * scheduled executor.
 */
public class LanraRiaApplication extends Application implements ExecutorProvider {

	private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(4);

	@Override
	public void onCreate() {
		super.onCreate();
		RoboGuice.setUseAnnotationDatabases(false);
		RoboGuice.getOrCreateBaseApplicationInjector(this, Stage.DEVELOPMENT,
				RoboGuice.newDefaultRoboModule(this), new LanraRiaModule(this));
	}

	@Override
	public ScheduledExecutorService getExecutorService() {
		return executorService;
	}

	/**
	 * The device-admin receiver; its policies are in res/xml/device_admin.xml.
	 */
	public static class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
	}
}

package com.lanraria.core;

import android.app.Application;

import com.google.inject.Stage;
import com.lanraria.util.UncaughtExceptionLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import roboguice.RoboGuice;

/**
 * The app's process-wide state: the RoboGuice injector with the app's module, the shared
 * scheduled executor, and the logger of uncaught exceptions.
 */
public class LanraRiaApplication extends Application implements ExecutorProvider {

	private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(4);

	@Override
	public void onCreate() {
		super.onCreate();
		RoboGuice.setUseAnnotationDatabases(false);
		Thread.setDefaultUncaughtExceptionHandler(RoboGuice.getOrCreateBaseApplicationInjector(this, Stage.DEVELOPMENT,
				RoboGuice.newDefaultRoboModule(this), new LanraRiaModule(this)).getInstance(UncaughtExceptionLogger.class));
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

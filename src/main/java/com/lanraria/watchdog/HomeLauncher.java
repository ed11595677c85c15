/*
 * On every 40th run, checks whether this app has any tasks and, if none, starts the home activity.
 * Launches are spaced at least min(n*n*50, 5000) ms of uptime apart, where n counts launches since
 * tasks were last seen.
 */
package com.lanraria.watchdog;

import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.List;

public class HomeLauncher implements WatchDogTask {
	private final WatchDogService service;
	private final ActivityManager activityManager;
	int tick = 0;
	private final Intent homeIntent;

	HomeLauncher(WatchDogService service) {
		this.service = service;
		activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
		homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	private int backoffCount = 0;
	private long lastLaunchTime = 0;

	@Override
	public void run() {
		// The backoff is only checked on these runs, so its delays take effect at the next 40th
		// run after they expire.
		if (tick++ % 40 == 0) {
			if (hasAppTasks()) {
				backoffCount = 0;
				return;
			}

			if (!service.isSuspended() && lastLaunchTime + Math.min((long) backoffCount * backoffCount * 50, 5000) < SystemClock.uptimeMillis()) {
				service.startActivity(homeIntent);
				lastLaunchTime = SystemClock.uptimeMillis();
				backoffCount++;
			}
		}
	}

	private boolean hasAppTasks() {
		// getAppTasks lists only this app's tasks, so an open task of another app does not count.
		List<AppTask> tasks = activityManager.getAppTasks();
		return !tasks.isEmpty();
	}

	@Override
	public void destroy() {

    }

}

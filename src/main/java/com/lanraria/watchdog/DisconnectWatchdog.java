/*
 * Restarts the kiosk client when it stops reporting activity. Each run checks uptime against a
 * grace period, against any wait deadline set by the ACTION_WAIT broadcast, and against the
 * service's last activity time. Once all have passed and the service is not suspended, it kills
 * the client pid and brings up either the allowed home app or the autostart intent.
 * disconnectedSince is reset after each kill, so a full grace period passes before the next one.
 */
package com.lanraria.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

import com.lanraria.core.LauncherController;
import com.lanraria.util.Log;
import com.lanraria.util.ProcessManager;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import compat.ReceiverRegistrar;

public class DisconnectWatchdog implements WatchDogTask {
	/**
	 * Uptime in ms from which the grace period is measured. It is zero until the first run sets
	 * it.
	 */
	private long disconnectedSince;
	final WatchDogService service;
	private final PackageManager packageManager;
	private final LauncherController taskStore;
	private final WatchdogConfig policy;
	private final ProcessManager processManager;
	private final BroadcastReceiver waitReceiver;
	private long waitUntil = 0;
	final private Log log;

	DisconnectWatchdog(WatchDogService service, ProcessManager processManager,
					   WatchdogConfig policy, LauncherController taskStore, Log srLogger) {
		Objects.requireNonNull(srLogger, "srLogger");

		this.log = srLogger;
		this.processManager = processManager;
		this.service = service;
		this.policy = policy;
		packageManager = service.getPackageManager();

		this.taskStore = taskStore;
		waitReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the later of the current and broadcast deadlines, so a shorter wait cannot
				// cut a longer one. A missing extra yields 0 and leaves waitUntil unchanged. run
				// compares it with SystemClock.uptimeMillis, not wall time.
				waitUntil = Math.max(intent.getLongExtra(WatchDogMarker.EXTRA_WAIT_UNTIL, 0), waitUntil);
			}
		};

		ReceiverRegistrar.registerReceiver(service, waitReceiver, new IntentFilter(WatchDogMarker.ACTION_WAIT), Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void destroy() {
		service.unregisterReceiver(waitReceiver);
	}

	@Override
	public void run() {
		long currentTime = SystemClock.uptimeMillis();

		// Set before the suspended check, so time spent suspended counts toward the grace period.
		if (disconnectedSince <= 0) {
			disconnectedSince = currentTime;
		}

		if (service.isSuspended()) {
			return;
		}

		// Example: with a 30000 ms grace and a first run at uptime 1000, nothing happens until
		// uptime passes 31000.
		if (disconnectedSince + policy.getApplicationGracePeriod() >= currentTime) {
			return;
		}

		if (waitUntil >= currentTime) {
			return;
		}

		// Acts only if nothing was reported within the maximum pong age.
		if (service.getLastActivityTime() + policy.getMaxLastPongAge() >= currentTime) {
			return;
		}

		log.debug("WatchDog", 0, "LanraRia is not connected, going to kill process");

		try {
			// The pid the kiosk last reported is killed. The "killed" marker is created only when
			// killPid returns true, and an existing marker is left as is.
			if (this.processManager.killPid(service.getClientPid())) {
				new File(service.getFilesDir(), "killed").createNewFile();
			}
		} catch (IOException e) {
			log.errorThrowable("WatchDog", 0, "Watchdog error", e);
		}

		// Restarts the grace period after every kill attempt, whether or not killPid succeeded.
		disconnectedSince = currentTime;

		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ResolveInfo resInfo = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// The home app starts only if its package passes the config. Otherwise the autostart
		// intent is used, and the log line is written even when that intent is null.
		if (resInfo != null && policy.isAllowedPackage(resInfo.activityInfo.packageName, false)) {
			service.startActivity(homeIntent);
			log.debug("WatchDog", 0, "Starting home activity.");
		} else {
			Intent lanraRiaActivityIntent = taskStore.getAutostartIntent();
			if (lanraRiaActivityIntent != null) {
				service.startActivity(lanraRiaActivityIntent);
			}
			log.debug("WatchDog", 0, "Starting LanraRia activity.");
		}
	}

}

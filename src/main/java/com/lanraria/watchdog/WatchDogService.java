/*
 * Runs as a foreground service that hosts the watchdog tasks and drives them in a loop. onCreate
 * posts the ongoing notification and registers a reload receiver. The first onStartCommand loads
 * settings asynchronously and hands them to the main-thread handler, which builds WatchdogConfig,
 * the task list and a scheduler thread. The scheduler runs every task about every 50 ms while
 * holding lock, the same monitor that stopComponents takes, so teardown waits for the current
 * pass. A bound client uses the stub to set suspension, its pid and a ping time.
 */
package com.lanraria.watchdog;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.inject.Inject;
import com.lanraria.R;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.JsonConfigurations;
import com.lanraria.configuration.data.Settings;
import com.lanraria.core.DeviceAdminManager;
import com.lanraria.core.LauncherController;
import com.lanraria.core.LanraRiaActivity;
import com.lanraria.core.WatchDogServiceInterface;
import com.lanraria.util.Log;
import com.lanraria.util.ProcessManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import com.google.common.eventbus.EventBus;
import roboguice.service.RoboService;

public class WatchDogService extends RoboService {

	/**
	 * Guards running, components and the setup in initComponents against the scheduler thread. It
	 * is distinct from the service monitor used for started.
	 */
	private final Object lock = new Object();
	@Inject
	LauncherController componentManager;
	@Inject
	Log srLogger;
	@Inject
	Configurations configurations;
	@Inject
	JsonConfigurations jsonConfigurations;
	@Inject
	EventBus eventBus;

	Handler handler;

	/**
	 * Released if held, then cleared, in onDestroy.
	 */
	public PowerManager.WakeLock wakeLock;

	// Components
	List<WatchDogTask> components;
	/**
	 * Start id of the previous onStartCommand; it is 0 before the first one.
	 */
	int lastStartId;

	Thread schedulerThread;
	ProcessManager processManager;
	DeviceAdminManager kioskMonitor;
	WatchdogConfig watchdogConfig;
	BroadcastReceiver reloadReceiver;
	/**
	 * Set by startComponents and cleared by stopComponents. initComponents checks it so that
	 * settings arriving late do not build tasks after a stop, and SchedulerLoop exits once it
	 * turns false.
	 */
	boolean running;
	long lastLogTime = 0;
	long lastActivityTime = 0;
	boolean suspended = false;
	/**
	 * Stays -1 until a bound client calls setClientPid.
	 */
	int clientPid = -1;
	/**
	 * Binder calls only set fields. resume clears suspended, suspend sets it, and setClientPid
	 * stores the kiosk's pid in clientPid.
	 */
	private final WatchDogServiceInterface.Stub stateListener = new WatchDogServiceInterface.Stub() {
		@Override
		public void resume() {
			suspended = false;
		}

		@Override
		public void suspend() {
			suspended = true;
		}

		@Override
		public void setClientPid(int pid) {
			clientPid = pid;
		}

		@Override
		public void ping() {
			// Uses the uptime clock, so time spent in deep sleep is not counted; callers read it
			// through getLastActivityTime.
			lastActivityTime = SystemClock.uptimeMillis();
		}
	};

	private void startComponents() {
		synchronized (lock) {
			srLogger.info("WatchDog", 0, "WatchDog components loading.");
			running = true;
		}
		configurations.cancelLoad();
		configurations.getSettings(new Configurations.ConfigurationListener() {
			private void initComponents(Settings settings) {
				try {
					synchronized (lock) {
						// stopComponents may have run while settings were loading. This check,
						// made under lock, keeps a stopped service from creating tasks and a
						// thread.
						if (running) {
							srLogger.info("WatchDog", 0, "WatchDog components init.");
							watchdogConfig = new WatchdogConfig(WatchDogService.this, settings, jsonConfigurations);
							processManager = new ProcessManager(WatchDogService.this);
							// start components
							components.add(new DisconnectWatchdog(WatchDogService.this, processManager, watchdogConfig, componentManager, srLogger));
							components.add(new HomeLauncher(WatchDogService.this));
							components.add(new ForegroundGuard(WatchDogService.this, watchdogConfig, componentManager, srLogger));
							components.add(new WatchdogMemoryComponent(WatchDogService.this, processManager, watchdogConfig));
							components.add(new RotationLock(WatchDogService.this, watchdogConfig, srLogger));
							components.add(new StatusBarComponent(WatchDogService.this, eventBus, watchdogConfig));
							components.add(new AnrWatchDog(WatchDogService.this, processManager, watchdogConfig));
							components.add(new GuidReporter(WatchDogService.this));
							schedulerThread = new Thread(new SchedulerLoop(), "WatchDogScheduler");
							// Lock-task packages are applied before the scheduler starts, using
							// the config built just above.
							updateKiosk();
							schedulerThread.start();
						}
					}
				} catch (Exception e) {
					srLogger.debugThrowable("LanraRia", 1000, "Error starting watchdog:", e);
				}
			}

			@Override
			public void onLoaded(final Settings settings) {
				// Posts to the handler created in onCreate, so initialisation runs on the main
				// thread rather than on the listener's thread.
				handler.post(() -> initComponents(settings));
			}

			@Override
			public void onError(Exception e) {
				// Log the error and allow the next start request to load the components again.
				srLogger.debugThrowable("LanraRia", 1000, "Error loading watchdog settings:", e);
				// Uses the service monitor, the same one onStartCommand holds, so clearing started
				// cannot interleave with a start request; the next onStartCommand then retries the
				// load.
				synchronized (WatchDogService.this) {
					started = false;
				}
			}
		});
	}

	private void stopComponents() {
		// Each task's destroy runs under lock, so it never overlaps a scheduler pass. The list is
		// then emptied so a later start begins fresh.
		synchronized (lock) {
			running = false;
			for (WatchDogTask wdc : components) {
				wdc.destroy();
			}
			components.clear();
			srLogger.info("WatchDog", 0, "WatchDog components clear.");
		}
	}

	private void updateKiosk() {
		// Lock-task packages are set only when the app is both an active admin and device owner;
		// otherwise nothing happens.
		if (kioskMonitor.isAdminActive() && kioskMonitor.isDeviceOwner()) {
			kioskMonitor.setLockTaskPackages(watchdogConfig.getAllowedPackages());
		}
	}

	public long getLastActivityTime() {
		return lastActivityTime;
	}

	public int getClientPid() {
		return clientPid;
	}

	// Call on Android 8+ as foreground service
	@TargetApi(Build.VERSION_CODES.O)
	public String getNotificationChannelId() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Returns an empty id when the notification service is unavailable.
		if (manager == null) return "";
		NotificationChannel notificationChannel = manager.getNotificationChannel("lanraria");
		// Creates the channel once; later calls reuse the existing "lanraria" channel.
		if (notificationChannel == null) {
			notificationChannel = new NotificationChannel("lanraria", "LanraRia", NotificationManager.IMPORTANCE_DEFAULT);
			manager.createNotificationChannel(notificationChannel);
		}
		return notificationChannel.getId();
	}

	public boolean isSuspended() {
		return suspended;
	}

	/**
	 * Guarded by the service monitor, through the synchronized onStartCommand and the onError
	 * block.
	 */
	boolean started = false;

	@Override
	public IBinder onBind(Intent intent) {
		return stateListener;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Intent intent = componentManager.getAutostartIntent();
		// Without an autostart intent, the notification opens LanraRiaActivity and brings its task
		// to the front if one exists.
		if (intent == null) {
			intent = new Intent();
			intent.setAction("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.setComponent(new ComponentName(this, LanraRiaActivity.class));
		}
		// From Android 12 (S) on, a PendingIntent must declare mutability, so FLAG_IMMUTABLE is
		// passed; older versions pass no flags.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this, getNotificationChannelId());
		} else {
			builder = new Notification.Builder(this);
		}
		Notification notification = builder
				.setOngoing(true)
				.setAutoCancel(false)
				.setSmallIcon(android.R.drawable.presence_online)
				.setContentTitle(getString(R.string.sk_foreground_title))
				.setContentText(getString(R.string.sk_foreground_message))
				.setContentIntent(contentIntent)
				.build();
		// Uses notification id 234; stopForeground(true) in onDestroy removes this notification.
		startForeground(234, notification);
		handler = new Handler();
		components = new ArrayList<>();
		kioskMonitor = new DeviceAdminManager(this, srLogger);
		reloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				srLogger.info("WatchDog", 0, "WatchDog reloading.");
				configurations.cancelLoad();
				configurations.getSettings(new Configurations.ConfigurationListener() {
					@Override
					public void onLoaded(Settings settings) {
						// A reload that arrives before components are initialised is ignored,
						// since there is no config yet; load errors are ignored too.
						if (watchdogConfig == null) return;
						watchdogConfig.applySettings(settings, jsonConfigurations);
						updateKiosk();
					}

					@Override
					public void onError(Exception e) {

					}
				});
			}
		};
		// The receiver is not exported, so only this app can trigger a reload.
		ContextCompat.registerReceiver(this, reloadReceiver, new IntentFilter("com.lanraria.android.watchdog.RELOAD"), ContextCompat.RECEIVER_NOT_EXPORTED);
		srLogger.info("WatchDog", 0, "WatchDog created.");
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(reloadReceiver);
		stopComponents();
		stopForeground(true);
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}
		super.onDestroy();
		srLogger.info("WatchDog", 0, "WatchDog stopped.");
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// stop the previous start request
		if (lastStartId > 0)
			stopSelf(lastStartId);
		// Only the first start after creation, or the first after a failed settings load, builds
		// components; later starts just log.
		if (!started) {
			started = true;
			startComponents();
			srLogger.info("LanraRia", 0, "WatchDog started.");
		} else
			srLogger.info("WatchDog", 0, "WatchDog already running. " + startId);
		lastStartId = startId;
		// If the process is killed, the system restarts the service and redelivers the last
		// intent.
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * Each pass runs all tasks while holding lock and logs a heartbeat at most once a minute. It
	 * then sleeps 50 ms outside the lock, so stopComponents and initComponents can take it.
	 */
	class SchedulerLoop implements Runnable {

		@Override
		public void run() {
			// running is read without the lock, so the loop ends on the first check after
			// stopComponents clears it.
			while (running) {
				synchronized (lock) {
					// Run components
					try {
						for (Runnable task : components){
							try{
								// A failing task is logged and the remaining tasks still run in
								// this pass.
								task.run();
							} catch (Exception e) {
								srLogger.errorThrowable("WatchDog", 0, "WatchDog component failed to execute.", e);
							}}
						long now = SystemClock.uptimeMillis();
						// Write some debug
						if (now > lastLogTime + 1000 * 60) {
							android.util.Log.v("WatchDog", String.format("WatchDog still running. %s", DateTime.now()));
							lastLogTime = now;
						}
					} catch (Exception ignored) {
					}
				}
				// sleep a while
				try {
					Thread.sleep(50);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}
}

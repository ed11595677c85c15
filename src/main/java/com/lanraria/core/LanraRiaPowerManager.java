/*
 * Turns browser state, sleep requests, a daily sleep window and charger state into one
 * ScreenState, and sends each decision to WakeLockService as an intent. When the decision differs
 * from the last one sent, it also posts ScreenConfigurationChangedEvent. Inputs arrive on many
 * threads: bus events, battery broadcasts, the settings callback, three daemon Timers for sleep,
 * wake and reboot, and a 15-second periodic check. Settings load through a callback, so flags keep
 * their defaults until onLoaded runs. Reboot and shutdown run shell commands whose errors only log
 * a warning.
 */
package com.lanraria.core;

import validation.ArgumentChecks;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.google.inject.Inject;
import com.lanraria.browser.BrowserActivatedEvent;
import com.lanraria.browser.BrowserDeactivatedEvent;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.Settings;
import com.lanraria.events.RestartEvent;
import com.lanraria.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

/**
 * Chooses the screen configuration from browser state, user activity, the daily sleep window and
 * charger state. Most state changes run under lock; the screen receivers and wakeUp change
 * flags without it.
 */
public class LanraRiaPowerManager implements ScreenPowerControl {

	private final static String ACTION_SET_SCREEN_CONFIGURATION = "com.lanraria.android.WakeLockService.ACTION_SET_SCREEN_CONFIGURATION";

	/**
	 * The extra carries ScreenState.getCode(), not the enum itself.
	 */
	private final static String EXTRA_SCREEN_CONFIGURATION = "com.lanraria.android.WakeLockService.EXTRA_SCREEN_CONFIGURATION";

	private boolean dailySleeping = false;
	private boolean browserActive = false;
	/**
	 * True only when EXTRA_PLUGGED is 0; a missing extra reads as -1 and counts as plugged.
	 */
	private boolean unplugged = false;
	private boolean dim = false;
	private boolean onlyDimOnSleep = false;
	/**
	 * Written only by the screen broadcast receivers and read by isScreenOn without the lock.
	 */
	private boolean screenOn = true;
	private boolean sleepOnBattery = false;
	/**
	 * Uptime at construction; notifyRestartOpportunity measures restartDelay from it.
	 */
	private final long startTime;

	private BroadcastReceiver batteryReceiver;
	private final EventBus eventBus;
	private boolean keepScreenOn = false;
	private final Object lock = new Object();

	private final ShellExecutor shell;

	private BroadcastReceiver screenOnReceiver;
	private BroadcastReceiver screenOffReceiver;

	private Timer sleepTimer;
	private Timer wakeTimer;
	private Timer rebootTimer;

	/**
	 * Holds the last configuration sent without error. It is null at first, so the first
	 * successful send always posts a change event.
	 */
	private ScreenState screenConfiguration;

	private final ScheduledFuture<?> periodicTask;

	final Context context;

	/**
	 * goToSleep sets it and only wakeUp clears it.
	 */
	private boolean sleepRequested = false;
	private boolean restartEnabled = false;
	private int restartDelay = 0;

	private final Log logger;

	final Configurations configurations;

	@Inject
	public LanraRiaPowerManager(Context context, ShellExecutor shell,
								 Configurations configurations,
								 ScheduledExecutorService executor,
								 EventBus eventBus, Log srLogger) {
		ArgumentChecks.checkNotNull(srLogger, "srLogger");
		logger = srLogger;

		this.context = context;
		this.shell = shell;
		this.configurations = configurations;
		this.eventBus = eventBus;

		// This first update runs before settings or battery state exist; browserActive is false,
		// so it sends DEFAULT.
		registerScreenReceivers(context);
		updateScreenState();

		startTime = SystemClock.uptimeMillis();
		registerBatteryReceiver();
		eventBus.register(this);

		loadSettings();

		// Starts 15 seconds after construction and resends the current decision under the lock
		// every 15 seconds; resending an unchanged state posts no event.
		periodicTask = executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				periodicCheck();
			}
		}, 15, 15, TimeUnit.SECONDS);
	}

	/**
	 * Sets today's time to minuteOfDay with seconds zeroed, then steps forward by whole days until
	 * it is not before now. For example, 1380 gives 23:00; called at 23:30 it returns 23:00
	 * tomorrow.
	 */
	private Date nextOccurrence(int minuteOfDay) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
		calendar.set(Calendar.MINUTE, minuteOfDay % 60);
		calendar.set(Calendar.SECOND, 0);

		while (calendar.before(Calendar.getInstance()))
			calendar.add(Calendar.DATE, 1);

		return calendar.getTime();
	}

	/**
	 * Flags and schedules are replaced together under the lock, so no other locked path sees a
	 * half-applied set; on error all previous values stay.
	 */
	private void loadSettings() {
		configurations.getSettings(new Configurations.ConfigurationListener() {

			@Override
			public void onError(Exception exception) {
				logger.error("LanraRia", 1000, "Power Manager could not read config");
			}

			@Override
			public void onLoaded(Settings settings) {
				synchronized (lock) {
					android.util.Log.d("LanraRiaPowerManager", "init from configuration ...");

					sleepOnBattery = settings.getSystem().getSleepOnBattery();
					restartEnabled = settings.getSystem().getLanraRiaRestart();
					// notifyRestartOpportunity treats this as seconds.
					restartDelay = (int) settings.getSystem().getLanraRiaRestartTime();
					keepScreenOn = settings.getSystem().getKeepScreenOn();
					onlyDimOnSleep = settings.getSystem().getOnlyDimOnSleep();
					dim = settings.getSystem().getDim();

					cancelTimers();
					scheduleFromSettings(settings);
				}
			}
		});
	}

	private void periodicCheck() {
		synchronized (lock) {
			updateScreenState();
		}
	}

    private void onRebootResult(ShellExecutor.ShellCommandResult result){
        if(result.hasError()){
            logger.warn("LanraRia", 1000, "Cannot reboot the system. Device has to be rooted.");
        }
    }

    private void onShutdownResult(ShellExecutor.ShellCommandResult result){
        if(result.hasError()){
            logger.warn("LanraRia", 1000, "Cannot shutdown the system. Device has to be rooted.");
        }
    }

	/**
	 * Both receivers run without the lock; screenOn just mirrors the last screen broadcast.
	 */
	private void registerScreenReceivers(Context context) {
		// register screenOnReceiver to receive intents about the screen
		// turning on or off
		screenOnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				screenOn = true;
			}
		};
		context.registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		screenOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				screenOn = false;
				// This only happens while the browser is shown and no sleep was requested, with
				// keepScreenOn set, outside daily sleep, and not on battery when sleepOnBattery is
				// on.
				if (!sleepRequested && keepScreenOn && browserActive
						&& !dailySleeping && (!sleepOnBattery || !unplugged)) {
					// if screen just now switched off while supposed
					// to keep it on, wake it up again automatically.
					wakeUp();
				}

			}
		};
		context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	private void registerBatteryReceiver() {
		batteryReceiver = new BroadcastReceiver() {
			// Runs under the lock because updatePluggedState calls updateScreenState.
			public void onReceive(Context context, Intent intent) {
				synchronized (lock) {
					updatePluggedState(intent);
				}
			}
		};
		// register batteryReceiver to receive intents about the battery being
		// plugged in or out
		Intent batteryStatus = context.registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		// registerReceiver returns the current sticky battery intent, or null; this first update
		// runs from the constructor without the lock.
		if (batteryStatus != null) {
			// get updates on startup
			updatePluggedState(batteryStatus);
		}
	}

	private void postRestartEvent() {
		eventBus.post(new RestartEvent(this));
	}

	/**
	 * Every decision is sent, even an unchanged one. If startService throws IllegalStateException,
	 * the remembered configuration stays and no event is posted, so a later call sends it again
	 * and posts then.
	 */
	private void setScreenConfiguration(ScreenState screenState) {
		final Intent intent = new Intent(context, WakeLockService.class);
		intent.setAction(ACTION_SET_SCREEN_CONFIGURATION);
		intent.putExtra(EXTRA_SCREEN_CONFIGURATION, screenState.getCode());
		try {
			context.startService(intent);
		} catch (IllegalStateException e) {
			return;
		}

		if (screenConfiguration != screenState) {
			screenConfiguration = screenState;
			eventBus.post(new ScreenConfigurationChangedEvent(screenState));
		}
	}

	/**
	 * All three timers are rebuilt here, and each task reschedules from the same settings after it
	 * fires, so the daily cycle runs until cancelTimers or a reload replaces it. Settings times
	 * are divided by 60 into minutes of day, so they are seconds since midnight: 79200 becomes
	 * 1320, which is 22:00.
	 */
	private void scheduleFromSettings(final Settings settings) {
		cancelTimers();
		// These are daemon timers, so they do not keep the process alive.
		wakeTimer = new Timer("LanraRiaPowerManager", true);
		sleepTimer = new Timer("LanraRiaPowerManager", true);
		rebootTimer = new Timer("LanraRiaPowerManager", true);

		boolean hasDailySleep = settings.getSystem().getDailySleep();
		int beginsSleepAtMinuteOfDay = (int) settings.getSystem().getDailySleepTime() / 60;
		int endsSleepAtMinuteOfDay = (int) settings.getSystem().getDailyWakeupTime() / 60;
		boolean hasDailyReboot = settings.getSystem().getDailyReboot();
		int beginsRebootAtMinuteOfDay = (int) settings.getSystem().getDailyRebootTime() / 60;
		// If the begin and end minutes are equal, the else branch runs, which sleeps permanently
		// when daily sleep is on.
		if (hasDailySleep && beginsSleepAtMinuteOfDay != endsSleepAtMinuteOfDay) {
			// For example, with sleep at 22:00 and wake at 06:00, at 23:00 the next begin is
			// tomorrow 22:00 and the next end tomorrow 06:00, so dailySleeping starts true. At
			// 12:00 the begin is today 22:00, before the end, so the device starts awake.
			Date beginOfSleepTime = nextOccurrence(beginsSleepAtMinuteOfDay);
			Date endOfSleepTime = nextOccurrence(endsSleepAtMinuteOfDay);

			// begins asleep when next end of sleep time occurs before
			// next begin of sleep time
			dailySleeping = endOfSleepTime.before(beginOfSleepTime);

			sleepTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (lock) {
						dailySleeping = true;
						updateScreenState();
						// Cancelling the Timer that runs this task still lets the task finish; the
						// new Timers hold the next occurrences.
						scheduleFromSettings(settings);
					}
				}
			}, beginOfSleepTime);
			wakeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (lock) {
						dailySleeping = false;
						updateScreenState();
						scheduleFromSettings(settings);
					}
				}
			}, endOfSleepTime);
		} else {
			// begins asleep when daily sleep is enabled and no future sleep
			// schedule is enabled.
			dailySleeping = hasDailySleep;
		}

		if (hasDailyReboot) {
			Date beginOfRebootTime = nextOccurrence(beginsRebootAtMinuteOfDay);

			rebootTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (lock) {
						// reboot only while the browser is the active view
						if (browserActive) {
							reboot();
						}
						// Rescheduling happens even when the reboot was skipped, so the next day
						// tries again.
						scheduleFromSettings(settings);
					}
				}
			}, beginOfRebootTime);
		}

		// Applies the dailySleeping value chosen above.
		updateScreenState();
	}

	/**
	 * A cancelled Timer cannot be reused, which is why scheduleFromSettings creates new ones.
	 */
	private void cancelTimers() {
		if (wakeTimer != null) {
			wakeTimer.cancel();
			wakeTimer.purge();
		}
		if (sleepTimer != null) {
			sleepTimer.cancel();
			sleepTimer.purge();
		}
		if (rebootTimer != null) {
			rebootTimer.cancel();
			rebootTimer.purge();
		}
	}

	private void unregisterReceivers() {
		context.unregisterReceiver(screenOnReceiver);
		context.unregisterReceiver(screenOffReceiver);
		context.unregisterReceiver(batteryReceiver);
	}

	/**
	 * EXTRA_PLUGGED is 0 on battery and nonzero for any charger source.
	 */
	private void updatePluggedState(Intent batteryStatus) {
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		unplugged = plugged == 0;
		android.util.Log.d("LanraRiaPowerManager", "Device plugged:" + !unplugged);
		updateScreenState();
	}

	/**
	 * Without the active browser, DEFAULT always wins. With it, a requested sleep, daily sleep, or
	 * battery with sleepOnBattery select off (or dimmed when onlyDimOnSleep); otherwise dim
	 * chooses dimmed or bright.
	 */
	private void updateScreenState() {
		// For example, with the browser active, on battery with sleepOnBattery on and
		// onlyDimOnSleep off, this gives SCREEN_AND_KEYBOARD_OFF; plugging in with dim off gives
		// SCREEN_AND_KEYBOARD_BRIGHT.
		if (browserActive) {
			if (sleepRequested || dailySleeping || (sleepOnBattery && unplugged)) {
				setScreenConfiguration(onlyDimOnSleep ? ScreenState.SCREEN_DIMMED_KEYBOARD_OFF
						: ScreenState.SCREEN_AND_KEYBOARD_OFF);
			} else {
				setScreenConfiguration(dim ? ScreenState.SCREEN_DIMMED_KEYBOARD_OFF
						: ScreenState.SCREEN_AND_KEYBOARD_BRIGHT);
			}
		} else {
			setScreenConfiguration(ScreenState.DEFAULT);
		}
	}

	@Override
	public void reloadSettings() {
		loadSettings();
	}

	@Override
	public void goToSleep() {
		// With sleepRequested set, updateScreenState takes the sleep branch.
		synchronized (lock) {
			sleepRequested = true;
			updateScreenState();
		}
	}

	/**
	 * browserActive is cleared before the last update, so the screen ends at DEFAULT whatever
	 * sleepRequested holds.
	 */
	@Override
	public void dispose() {
		synchronized (lock) {
			eventBus.unregister(this);
			unregisterReceivers();
			browserActive = false;
			dailySleeping = false;

			periodicTask.cancel(true);
			cancelTimers();
			updateScreenState();
		}
	}

	@Override
	public boolean isScreenOn() {
		return screenOn;
	}

	@Override
	public void reboot() {
        // A ten-second duration is passed; the outcome arrives through the completion callback,
        // which only logs on error.
        final ShellExecutor.ShellCommandResult result = shell.executeWithoutHandler(true, Duration.millis(10000), "reboot now");
        result.setCompletionCallback(new Runnable() {
            @Override
            public void run() {
                onRebootResult(result);
            }
        });
	}

	@Subscribe
	public void handleBrowserActivatedEvent(BrowserActivatedEvent event) {
		synchronized (lock) {
			browserActive = true;
			updateScreenState();
		}
	}

	@Subscribe
	public void handleBrowserDeactivatedEvent(BrowserDeactivatedEvent event) {
		synchronized (lock) {
			browserActive = false;
			updateScreenState();
		}
	}

	/**
	 * Runs without the lock, including from the screen-off receiver. It does not call
	 * updateScreenState, so the configuration is next recomputed by the periodic check or another
	 * event.
	 */
	@Override
	public void wakeUp() {
		// Clears sleepRequested and sends the wake action to WakeLockService; an IllegalStateException
		// from startService is ignored.
		sleepRequested = false;
		final Intent intent = new Intent(context, WakeLockService.class);
		intent.setAction("com.lanraria.android.WakeLockService.ACTION_WAKE_UP");
		try {
			context.startService(intent);
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Posts only when restart is enabled and uptime exceeds startTime plus restartDelay seconds;
	 * the long multiply keeps large delays from overflowing. For example, delay 3600 with
	 * startTime 5,000 posts once uptime passes 3,605,000, and every later call posts again.
	 */
	@Override
	public void notifyRestartOpportunity() {
		if (!restartEnabled) {
			return;
		}
		if (SystemClock.uptimeMillis() > startTime + restartDelay * 1000L) {
			postRestartEvent();
		}
	}

	@Override
	public void shutdown() {
		// Follows the same pattern as reboot with the power-off argument; the variable named
		// reboot holds the shutdown result.
		final ShellExecutor.ShellCommandResult reboot = shell.executeWithoutHandler(true, Duration.millis(10000), "reboot -p");
		reboot.setCompletionCallback(new Runnable() {
			@Override
			public void run() {
				onShutdownResult(reboot);
			}
		});
	}

	/**
	 * As an inner class, its event source is always the enclosing manager; setScreenConfiguration
	 * posts it only on a change.
	 */
	public class ScreenConfigurationChangedEvent extends EventObject {

		final ScreenState screenConfiguration;

		ScreenConfigurationChangedEvent(ScreenState screenConfiguration) {
			super(LanraRiaPowerManager.this);
			this.screenConfiguration = screenConfiguration;
		}

		public ScreenState getScreenConfiguration() {
			return screenConfiguration;
		}

	}

}

/*
 * Restarts through the event bus when FenbeVioPing events stop arriving. The constructor counts
 * its own start as the first ping, subscribes to pings, then asks Configurations for settings.
 * onLoaded reads the enable flag and the timeout and starts the background thread, which wakes
 * every minute to check ping age, guid registration and idleness. lastPingTime is the state shared
 * between the bus handler and that thread.
 */
package com.lanraria.core;

import activitytracker.ActivityTracker2;

import validation.ArgumentChecks;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.inject.Inject;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.Settings;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.FenbeVioPing;
import com.lanraria.util.Log;

/**
 * Posts a RestartEvent once FenbeVio pings stop while the device is registered and idle. The
 * thread starts only after the settings enable it.
 */
public class FenbeVioWatchdog implements Marker {

    /**
     * Defaults to one hour in milliseconds; settings replace it with maxPingAge minutes times
     * 60000.
     */
    private long timeoutMillis = 60 * 60 * 1000;

    private boolean enabled = false;

    private final Log logger;
    private final EventBus eventBus;
    private final ActivityTracker2 idleChecker;
    private final Thread watchdogThread;

    final Configurations configurations;

    /**
     * Volatile because the bus handler writes it and the watchdog thread reads it.
     */
    private volatile long lastPingTime;

    final Context context;

    @Inject
    public FenbeVioWatchdog(final EventBus eventBus, ActivityTracker2 activityTracker2, ContextProvider2 contextProvider2,
                              final Configurations configurations, Log srLogger) {
        ArgumentChecks.checkNotNull(srLogger, "srLogger");
        logger = srLogger;

        this.eventBus = eventBus;
		this.idleChecker = activityTracker2;
		this.configurations = configurations;
		this.context = contextProvider2.getContext();
		watchdogThread = new Thread(new Runnable() {
        @Override
        public void run() {
          boolean hasWarnedOnce = false;
          // Any exception, including an interrupted sleep, is swallowed and the loop goes on, so
          // the thread never ends by itself.
          while (true) {
            // repeat the following loop forever

            try {
              // This is read before the sleep, so the check after it uses the registration state
              // from about a minute earlier.
              boolean registered = hasRegisteredGuid();

              // sleep for a while
              Thread.sleep(60000);

              // Both sides use the uptime clock, so wall-clock changes do not affect the check.
              // For example, with a 30 minute timeout a ping at uptime 1,000,000 makes this true
              // after 2,800,000. The event's source is the anonymous Runnable, not the watchdog.
              if (registered && lastPingTime + timeoutMillis < SystemClock.uptimeMillis() && idleChecker.isIdle()) {

                // Only the first overdue check logs; every later one still posts a RestartEvent,
                // about once a minute while the condition holds.
                if (!hasWarnedOnce) {
                  hasWarnedOnce = true;
                  logger.warn("LanraRia", 0, "FenbeVio did not respond in time.");
                }
                // If we haven't gotten a FenbeVioPing lately, restart.
                eventBus.post(new RestartEvent(this));
              }
            } catch (Exception e) {
            }
          }
        }
      });

      // The first timeout is measured from construction, so a fresh start counts as a ping.
      lastPingTime = SystemClock.uptimeMillis();

      eventBus.register(this);

      configurations.getSettings(new Configurations.ConfigurationListener() {

        @Override
        public void onError(Exception exception) {
          // enabled is still false here unless an earlier load set it, so a settings error alone
          // does not start the thread.
          if (enabled) {
            watchdogThread.start();
          }
        }

        @Override
        public void onLoaded(Settings settings) {
          // If reading the flag fails, the previous value stays, which is false by default.
          try {
            enabled = settings.getRemoteMonitoring().getWatchDogEnabled();
          } catch (Exception e) {
          }

          try {
            // For example, maxPingAge 30 gives 1,800,000 ms; a failed read keeps the previous
            // timeout.
            timeoutMillis = settings.getRemoteMonitoring().getMaxPingAge() * 60000L;
          } catch (Exception e) {
          }

          if (enabled) {
            watchdogThread.start();
          }
        }
      });
    }

    /**
     * Registered means a "guid" key exists in the private "FenbeVio" preferences.
     */
    private boolean hasRegisteredGuid() {
        SharedPreferences prefs = context.getSharedPreferences("FenbeVio", Context.MODE_PRIVATE);
        return prefs.contains("guid");
    }

    @Subscribe
    public void handleFenbeVioPing(FenbeVioPing event) {

        lastPingTime = SystemClock.uptimeMillis();

    }
}

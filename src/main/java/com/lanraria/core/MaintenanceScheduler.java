/*
 * Runs configured maintenance tasks, such as display power, restart, shutdown, volume and
 * brightness, at their scheduled day and time. start stores the task list from settings and has
 * the injected executor call checkSchedule at a fixed rate of once a minute, starting immediately.
 * A task fires on any check whose weekday, hour and minute match its settings. start must come
 * before any checkSchedule call, since the task list is set only there, and cancelSchedule stops
 * later checks without interrupting one in progress.
 */
package com.lanraria.core;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import com.google.inject.Inject;
import com.lanraria.configuration.data.BrightnessMode;
import com.lanraria.configuration.data.MaintenanceTaskConfig;
import com.lanraria.configuration.data.MaintenanceTaskDay;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MaintenanceScheduler {
    ScreenPowerControl powerController;
    DeviceAdminManager secureSettings;
    Context context;
    List<MaintenanceTaskConfig> scheduledTasks;
    AudioManager audioManager;
    ScheduledFuture<?> scheduledTask;
    ScheduledExecutorService executor;

    @Inject
    public MaintenanceScheduler(ScreenPowerControl powerController, DeviceAdminManager secureSettings,
                                Context context, AudioManager audioManager,
                                ScheduledExecutorService scheduledExecutorService) {
        this.powerController = powerController;
        this.secureSettings = secureSettings;
        this.context = context;
        this.audioManager = audioManager;
        this.executor = scheduledExecutorService;
    }

    /**
     * Seconds are ignored, so a task at 03:30 matches any check from 03:30:00 to 03:30:59 on a
     * matching day.
     */
    private boolean matchesTime(MaintenanceTaskConfig task, Calendar instant) {
        return matchesDay(task.getDay(), instant.get(Calendar.DAY_OF_WEEK))
                && instant.get(Calendar.HOUR_OF_DAY) == task.getHour()
                && instant.get(Calendar.MINUTE) == task.getMinute();
    }

    /**
     * Calendar numbers Sunday 1 through Saturday 7, so Monday to Friday is the contiguous range 2
     * to 6 used for WEEKDAYS.
     */
    private boolean matchesDay(MaintenanceTaskDay scheduledDay, int day) {
        switch (scheduledDay) {
            case DAILY:
                return true;
            case MONDAY:
                return day == Calendar.MONDAY;
            case TUESDAY:
                return day == Calendar.TUESDAY;
            case WEDNESDAY:
                return day == Calendar.WEDNESDAY;
            case THURSDAY:
                return day == Calendar.THURSDAY;
            case FRIDAY:
                return day == Calendar.FRIDAY;
            case SATURDAY:
                return day == Calendar.SATURDAY;
            case SUNDAY:
                return day == Calendar.SUNDAY;
            case WEEKDAYS:
                return day >= Calendar.MONDAY && day <= Calendar.FRIDAY;
            case WEEKEND:
                return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        }
        return false;
    }


    public void checkSchedule() {
        Calendar instant = Calendar.getInstance();
        instant.setTimeInMillis(System.currentTimeMillis());
        // Any exception escaping a run, including from a task, ends all later runs of a fixed-rate
        // ScheduledExecutorService schedule.
        for (MaintenanceTaskConfig task : scheduledTasks) {
            if (matchesTime(task, instant)) {
                runTask(task);
            }
        }
    }

    /**
     * DISPLAYS_OFF and SLEEP make the same call, as do DISPLAYS_ON and WAKE_UP.
     */
    protected void runTask(MaintenanceTaskConfig task) {
        switch (task.getAction()) {
            case DISPLAYS_OFF:
                powerController.goToSleep();
                break;
            case DISPLAYS_ON:
                powerController.wakeUp();
                break;
            case RESTART:
                powerController.reboot();
                break;
            case SHUTDOWN:
                powerController.shutdown();
                break;
            case SLEEP:
                powerController.goToSleep();
                break;
            case WAKE_UP:
                powerController.wakeUp();
                break;
            case SET_VOLUME:
                // The volume is a fraction applied to each stream's own maximum; a null volume
                // makes this task do nothing.
                if (task.getVolume() != null) {
                    float volume = task.getVolume().floatValue();
                    setVolumeForStream(volume, AudioManager.STREAM_ALARM);
                    setVolumeForStream(volume, AudioManager.STREAM_DTMF);
                    setVolumeForStream(volume, AudioManager.STREAM_MUSIC);
                    setVolumeForStream(volume, AudioManager.STREAM_RING);
                    setVolumeForStream(volume, AudioManager.STREAM_NOTIFICATION);
                    setVolumeForStream(volume, AudioManager.STREAM_SYSTEM);
                    setVolumeForStream(volume, AudioManager.STREAM_VOICE_CALL);
                }
                break;
            case SET_BRIGHTNESS:
                // Any value other than MANUAL, null included, selects automatic brightness.
                int brightnessMode = task.getBrightnessMode() == BrightnessMode.MANUAL ?
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL :
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
                // A 0 to 1 fraction is scaled by 256 and clamped to 0..255: 0.5 gives 128, 1.0
                // gives 256 clamped to 255, and a missing value means full brightness.
                int brightness = 255;
                if (task.getBrightness() != null) {
                    brightness = Math.min(Math.max(0, (int) (task.getBrightness() * 256)), 255);
                }
                // Device owners on Android 9 and later write through the admin manager; otherwise
                // the app needs write-settings access, and without it the task does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && secureSettings.isDeviceOwner()) {
                    secureSettings.setSystemSetting(Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Integer.toString(brightnessMode));
                    secureSettings.setSystemSetting(Settings.System.SCREEN_BRIGHTNESS,
                            Integer.toString(brightness));
                } else {
                    if (Settings.System.canWrite(context)) {
                        ContentResolver contentResolver = context.getContentResolver();
                        Settings.System.putInt(contentResolver,
                                Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);
                        Settings.System.putInt(contentResolver,
                                Settings.System.SCREEN_BRIGHTNESS, brightness);
                    }
                }
                break;
        }
    }

    public void setVolumeForStream(float volume, int stream) {
        int maxVolume = audioManager.getStreamMaxVolume(stream);
        // The cast truncates toward zero, so 0.5 with a stream maximum of 15 gives 7.
        int targetVolume = (int) (volume * maxVolume);
        try {
            // Flag 0 shows no volume UI; a SecurityException is ignored so the remaining streams
            // are still set.
            audioManager.setStreamVolume(stream, targetVolume, 0);
        } catch (SecurityException ignored) {
        }
    }

    public void cancelSchedule() {
        if (scheduledTask != null) {
            // false lets a check already running finish; only the future from the most recent
            // start is cancelled.
            scheduledTask.cancel(false);
        }
    }

    public void start(com.lanraria.configuration.data.Settings settings) {
        scheduledTasks = settings.getSystem().getScheduledMaintenanceTasks();

        Runnable checkSchedule = this::checkSchedule;
        // Initial delay 0 runs the first check immediately, then once every minute.
        scheduledTask = executor.scheduleAtFixedRate(checkSchedule, 0, 1, TimeUnit.MINUTES);
    }
}

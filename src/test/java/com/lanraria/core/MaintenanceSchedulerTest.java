package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.google.inject.Injector;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.ConfigurationsTest;
import com.lanraria.configuration.data.MaintenanceTaskActionType;
import com.lanraria.configuration.data.MaintenanceTaskConfig;
import com.lanraria.configuration.data.MaintenanceTaskDay;
import com.lanraria.configuration.data.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceSchedulerTest {

    private static MaintenanceTaskConfig volumeTask(Calendar at, double volume) {
        MaintenanceTaskConfig task = new MaintenanceTaskConfig();
        task.setAction(MaintenanceTaskActionType.SET_VOLUME);
        task.setDay(MaintenanceTaskDay.DAILY);
        task.setHour(at.get(Calendar.HOUR_OF_DAY));
        task.setMinute(at.get(Calendar.MINUTE));
        task.setVolume(volume);
        return task;
    }

    @Test
    public void runsTheTasksDueThisMinute() throws Exception {
        Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
        Settings settings = ConfigurationsTest.loadSettings(injector.getInstance(Configurations.class));
        Calendar now = Calendar.getInstance();
        Calendar later = (Calendar) now.clone();
        later.add(Calendar.MINUTE, 5);
        settings.getSystem().setScheduledMaintenanceTasks(Arrays.asList(volumeTask(now, 0.2), volumeTask(later, 1.0)));
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int expected = (int) (0.2 * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        assertNotEquals(expected, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        MaintenanceScheduler scheduler = injector.getInstance(MaintenanceScheduler.class);
        scheduler.start(settings);
        for (int i = 0; i < 100 && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != expected; i++) {
            Thread.sleep(20);
        }
        scheduler.cancelSchedule();

        assertEquals(expected, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aDisplaysOffTaskPutsTheScreenToSleep() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Injector injector = RoboGuice.getInjector(app);
        LanraRiaPowerManagerTest.activateBrowser(injector);
        MaintenanceTaskConfig task = new MaintenanceTaskConfig();
        task.setAction(MaintenanceTaskActionType.DISPLAYS_OFF);

        injector.getInstance(MaintenanceScheduler.class).runTask(task);

        assertEquals(ScreenPowerControl.ScreenState.SCREEN_AND_KEYBOARD_OFF.getCode(),
                LanraRiaPowerManagerTest.lastScreenConfiguration(app).getIntExtra("com.lanraria.android.WakeLockService.EXTRA_SCREEN_CONFIGURATION", -1));
    }
}

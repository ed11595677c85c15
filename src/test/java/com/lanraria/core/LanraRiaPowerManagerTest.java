package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;
import com.lanraria.browser.BrowserActivatedEvent;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.ConfigurationsTest;
import com.lanraria.configuration.data.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Constructor;
import java.util.Calendar;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class LanraRiaPowerManagerTest {

    static Intent lastScreenConfiguration(Application app) {
        Intent last = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.lanraria.android.WakeLockService.ACTION_SET_SCREEN_CONFIGURATION".equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** Posts the event the browser sends when it becomes the shown view. */
    static void activateBrowser(Injector injector) throws Exception {
        Constructor<BrowserActivatedEvent> activated = BrowserActivatedEvent.class.getDeclaredConstructor(Object.class);
        activated.setAccessible(true);
        injector.getInstance(EventBus.class).post(activated.newInstance(injector));
    }

    @Test
    public void screenSleepsWithinTheDailySleepWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Injector injector = RoboGuice.getInjector(app);
        Settings settings = ConfigurationsTest.loadSettings(injector.getInstance(Configurations.class));
        Calendar now = Calendar.getInstance();
        int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        settings.getSystem().setDailySleep(true);
        settings.getSystem().setDailySleepTime(((minuteOfDay + 1380) % 1440) * 60L);
        settings.getSystem().setDailyWakeupTime(((minuteOfDay + 60) % 1440) * 60L);

        // the power manager, there since the app's start, reads the changed settings again
        injector.getInstance(ScreenPowerControl.class).reloadSettings();
        activateBrowser(injector);

        Intent request = lastScreenConfiguration(app);
        assertEquals(ScreenPowerControl.ScreenState.SCREEN_AND_KEYBOARD_OFF.getCode(),
                request.getIntExtra("com.lanraria.android.WakeLockService.EXTRA_SCREEN_CONFIGURATION", -1));
        Robolectric.buildService(WakeLockService.class, request).create().startCommand(0, 1);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals("sk:wls", shadowOf(wakeLock).getTag());
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
    }
}

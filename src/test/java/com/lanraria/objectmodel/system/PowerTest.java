package com.lanraria.objectmodel.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanraria.objectmodel.Page;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerTest {

    private static boolean asked(List<Intent> services, String action) {
        return services.stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void displayStateFollowsTheScreenAndSleepAndWakeUpReachTheWakeLockService() throws Exception {
        Page page = new Page();
        page.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        page.startedServices();

        assertEquals(false, page.call("system.power.getDisplayOn"));
        page.call("system.power.sleep");
        assertTrue(asked(page.startedServices(), "com.lanraria.android.WakeLockService.ACTION_SET_SCREEN_CONFIGURATION"));
        page.call("system.power.wakeUp");
        assertTrue(asked(page.startedServices(), "com.lanraria.android.WakeLockService.ACTION_WAKE_UP"));
    }
}

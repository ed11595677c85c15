package com.lanraria.fenbevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceManagerTest {

    @Test
    public void serviceSwitchesTheModeThatTheKioskScreenReports() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0);
        EventBus eventBus = new EventBus();
        MaintenanceManager kiosk = new MaintenanceManager(preferences, eventBus);
        MaintenanceManager service = new MaintenanceManager(preferences, eventBus);
        List<Boolean> seen = new ArrayList<>();
        kiosk.registerProvider();
        MaintenanceManager.MaintenanceModeChangedSubscription subscription = kiosk.subscribe(seen::add);

        service.Activate();
        service.Activate();
        assertTrue(kiosk.isMaintenanceActive());
        kiosk.changeMode(false);
        subscription.unsubscribe();
        service.Activate();

        assertEquals(List.of(true, false), seen);
        kiosk.unregisterProvider();
    }
}

package com.lanraria.objectmodel.system;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.google.common.eventbus.EventBus;
import com.lanraria.events.ResetEvent;
import com.lanraria.objectmodel.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {

    @Test
    public void settingsAreWrittenAndTheSessionResetRestoresThem() throws Exception {
        Page page = new Page();
        page.call("system.accessibility.registerResetListener", 2);

        page.call("system.accessibility.fontScale", 1.5);
        page.call("system.accessibility.displayInversion", true);
        assertEquals(1.5, ((Number) page.call("system.accessibility.fontScale")).doubleValue(), 1e-6);
        assertEquals(true, page.call("system.accessibility.displayInversion"));
        assertEquals("1", Settings.Secure.getString(page.app.getContentResolver(), "accessibility_display_inversion_enabled"));

        page.injector.getInstance(EventBus.class).post(new ResetEvent(this));
        assertEquals("[]", page.awaitCallback(2).toString());
        assertEquals(1.0, ((Number) page.call("system.accessibility.fontScale")).doubleValue(), 1e-6);
        assertEquals(false, page.call("system.accessibility.displayInversion"));
    }
}

package com.lanraria.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanraria.events.AsyncEventLogger;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WatchdogLogHandlerTest {

    @Test
    public void logRecordReachesSubscribedHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AsyncEventLogger bus = new AsyncEventLogger();
        bus.register(new WatchdogLogHandler(app));

        new Log(bus).warn("WatchDog", 1013, "disk full");

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = 0; i < 100 && sent.isEmpty(); i++) {
            Thread.sleep(20);
            sent = shadowOf(app).getBroadcastIntents();
        }
        Intent intent = sent.get(0);
        assertEquals(30, intent.getIntExtra("priority", -1));
        assertEquals(1013, intent.getIntExtra("type", -1));
        assertEquals("WatchDog", intent.getStringExtra("facility"));
        assertEquals("disk full", intent.getStringExtra("message"));
    }
}

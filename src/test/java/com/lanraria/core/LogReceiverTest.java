package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.common.eventbus.Subscribe;
import com.lanraria.events.AsyncEventLogger;
import com.lanraria.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class LogReceiverTest {

    @Test
    public void broadcastLogLineIsRecorded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Log.LogEvent> events = new CopyOnWriteArrayList<>();
        RoboGuice.getInjector(app).getInstance(AsyncEventLogger.class).register(new Object() {
            @Subscribe
            public void onLog(Log.LogEvent event) {
                events.add(event);
            }
        });

        Intent intent = new Intent("com.lanraRia.intent.action.LOG").setPackage(app.getPackageName())
                .putExtra("priority", 40).putExtra("facility", "Kiosk").putExtra("type", 1003).putExtra("message", "printer offline");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            Thread.sleep(20);
        }

        assertEquals(1, events.size());
        Log.LogEvent event = events.get(0);
        assertEquals(40, event.priority);
        assertEquals("Kiosk", event.tag);
        assertEquals(1003, event.type);
        assertEquals("printer offline", event.message);
    }
}

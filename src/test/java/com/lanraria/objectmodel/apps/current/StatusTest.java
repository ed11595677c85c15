package com.lanraria.objectmodel.apps.current;

import static org.junit.Assert.assertEquals;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.lanraria.objectmodel.Page;

import events.StatusEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    @Test
    public void statusOfTheCurrentAppGoesOnTheBus() throws Exception {
        Page page = new Page();
        List<String> events = new CopyOnWriteArrayList<>();
        page.injector.getInstance(EventBus.class).register(new Object() {
            @Subscribe
            public void on(StatusEvent event) {
                events.add(event.toString());
            }
        });

        page.call("apps.current.status.set", "started");
        page.call("apps.current.status.set", "idle");
        page.call("apps.current.status.set", "stopped");

        assertEquals("[AppStarted LanraRia, AppIdle LanraRia, AppClosed LanraRia]", events.toString());
        assertEquals("ex: class java.lang.IllegalArgumentException", page.invoke("apps.current.status.set", "paused").getString("error"));
    }
}

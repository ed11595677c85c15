package com.lanraria.objectmodel.fenbeVio;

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
public class EventsTest {

    @Test
    public void pageStatusGoesOnTheBus() throws Exception {
        Page page = new Page();
        List<StatusEvent> events = new CopyOnWriteArrayList<>();
        page.injector.getInstance(EventBus.class).register(new Object() {
            @Subscribe
            public void on(StatusEvent event) {
                events.add(event);
            }
        });

        page.call("fenbeVio.events.sendStatus", 14, "Lobby", 300);

        assertEquals(StatusEvent.StatusEventType.UserIdle, events.get(0).getType());
        assertEquals("Lobby", events.get(0).getSource());
        assertEquals(300, events.get(0).getIdleSeconds());
    }
}

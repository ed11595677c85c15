package com.lanraria.objectmodel.apps.current;

import static org.junit.Assert.assertEquals;

import com.google.common.eventbus.EventBus;
import com.lanraria.events.BackEvent;
import com.lanraria.objectmodel.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrentTest {

    @Test
    public void rootPageKnowsItselfAndHearsItsLifecycleAndBack() throws Exception {
        Page page = new Page();
        assertEquals("29140CA4-CFD5-4008-A5E2-1E161EBA152C", page.call("apps.current.guid"));
        assertEquals("root", page.call("apps.current.mode"));
        page.call("apps.current.registerPauseListener", 1);
        page.call("apps.current.registerResumeListener", 2);
        page.call("apps.current.registerBackListener", 3);

        int other = (Integer) page.call("apps.launch", "0CA913A0-C47D-48DF-A1E6-9F126FF7A3E4", "", "default", true, false, null);
        assertEquals("[]", page.awaitCallback(1).toString());
        page.call("apps.close", other);
        assertEquals("[]", page.awaitCallback(2).toString());

        page.injector.getInstance(EventBus.class).post(new BackEvent(this));
        assertEquals("[]", page.awaitCallback(3).toString());
    }
}

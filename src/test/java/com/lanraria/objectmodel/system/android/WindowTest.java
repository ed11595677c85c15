package com.lanraria.objectmodel.system.android;

import static org.junit.Assert.assertEquals;

import com.lanraria.objectmodel.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {

    @Test
    public void windowModesAreSetAndRead() throws Exception {
        Page page = new Page();

        page.call("system.android.window.immersive", true);
        assertEquals(true, page.call("system.android.window.immersive"));
        page.call("system.android.window.fullscreen", true);
        assertEquals(true, page.call("system.android.window.fullscreen"));
        page.call("system.android.window.fullscreen", false);
        assertEquals(false, page.call("system.android.window.fullscreen"));
        page.call("system.android.window.lowProfile", true);
        assertEquals(true, page.call("system.android.window.lowProfile"));
        assertEquals(Integer.class, page.call("system.android.window.statusBarHeight").getClass());
    }
}

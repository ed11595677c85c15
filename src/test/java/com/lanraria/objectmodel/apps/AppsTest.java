package com.lanraria.objectmodel.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanraria.objectmodel.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    private static final String BROWSER = "0CA913A0-C47D-48DF-A1E6-9F126FF7A3E4";

    @Test
    public void kioskWebAppIsLaunchedHiddenShownAndClosed() throws Exception {
        Page page = new Page();
        page.call("apps.registerShowListener", 1);
        page.call("apps.registerHideListener", 2);
        assertEquals("Browser", ((JSONObject) page.call("apps.getByGuid", BROWSER)).getString("name"));

        int id = (Integer) page.call("apps.launch", BROWSER, "", "default", true, false, null);
        int root = (Integer) page.call("apps.current.id");
        assertEquals("[" + id + "]", page.awaitCallback(1).toString());
        assertEquals("[" + root + "]", page.awaitCallback(2).toString());
        assertEquals(BROWSER, page.call("apps.guid", id));
        assertEquals(true, page.call("apps.isForeground", id));

        page.call("apps.hide", id);
        assertEquals("[" + id + "]", page.awaitCallback(2).toString());
        assertEquals("[" + root + "]", page.awaitCallback(1).toString());
        assertEquals(false, page.call("apps.isForeground", id));
        page.call("apps.show", id);
        assertEquals("[" + id + "]", page.awaitCallback(1).toString());

        page.call("apps.close", id);
        assertTrue(page.invoke("apps.guid", id).isNull("result"));
    }

    @Test
    public void appLaunchedActiveIsActiveAndResumedOverTheHiddenRoot() throws Exception {
        Page page = new Page();
        page.call("apps.registerResumeListener", 1);
        page.call("apps.current.registerHideListener", 2);

        int id = (Integer) page.call("apps.launch", BROWSER, "", "default", true, false, null);
        assertEquals(true, page.call("apps.isActive", id));
        assertEquals("[" + id + "]", page.awaitCallback(1).toString());
        assertEquals("[]", page.awaitCallback(2).toString());
    }
}

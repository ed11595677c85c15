package com.lanraria.objectmodel.system;

import static org.junit.Assert.assertEquals;

import com.lanraria.objectmodel.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {

    @Test
    public void bothVariableFormsAreExpanded() throws Exception {
        Page page = new Page();
        String appData = page.app.getFilesDir().getPath();

        assertEquals(appData + "/docs/a.txt", page.call("system.environment.expand", "%AppData%/docs/a.txt"));
        assertEquals(appData + "/b", page.call("system.environment.expand", "$(AppData)/b"));
        assertEquals("%NoSuchVariable%/c", page.call("system.environment.expand", "%NoSuchVariable%/c"));
        assertEquals(appData, page.call("system.environment.getVariable", "AppData"));
        assertEquals("LanraRia", page.call("system.environment.getVariable", "ApplicationLabel"));
    }

    @Test
    public void theAppsVersionIsTheOneItsBuildNumberStates() throws Exception {
        Page page = new Page();

        assertEquals("1.8.109", page.call("lanraRia.getVersionName"));
        assertEquals(page.call("version.buildNumber"), page.app.getPackageManager().getPackageInfo(page.app.getPackageName(), 0).versionCode);
    }
}

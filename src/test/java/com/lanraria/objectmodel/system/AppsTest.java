package com.lanraria.objectmodel.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.lanraria.objectmodel.Page;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    @Test
    public void androidAppIsListedAndLaunchedAndAnUpdateGoesToThePackageInstaller() throws Exception {
        Page page = new Page();
        PackageManager pm = page.app.getPackageManager();
        ComponentName main = new ComponentName("org.example.viewer", "org.example.viewer.Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        shadowOf(page.app).clearNextStartedActivities();

        JSONArray all = (JSONArray) page.call("system.apps.getAll");
        assertEquals(1, all.length());
        assertEquals("org.example.viewer", all.getJSONObject(0).getString("guid"));
        page.call("system.apps.launch", "org.example.viewer", new JSONObject().put("data", "https://example.org/"));
        Intent launched = shadowOf(page.app).getNextStartedActivity();
        assertEquals(main, launched.getComponent());
        assertEquals("https://example.org/", launched.getDataString());

        File apk = new File(page.app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] { 'P', 'K' });
        page.call("system.apps.updateApk", apk.getPath());
        assertEquals(1, pm.getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void focusListenerHearsTheAppShown() throws Exception {
        Page page = new Page();
        ComponentName main = new ComponentName("org.example.viewer", "org.example.viewer.Main");
        shadowOf(page.app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(page.app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        page.call("system.apps.registerFocusListener", 3, "org.example.viewer");
        page.call("system.apps.show", "org.example.viewer");
        assertEquals("[]", page.awaitCallback(3).toString());
    }
}

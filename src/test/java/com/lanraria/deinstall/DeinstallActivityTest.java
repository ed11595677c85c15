package com.lanraria.deinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lanraria.core.LanraRiaApplication;
import com.lanraria.objectmodel.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeinstallActivityTest {

    @Test
    public void removesTheDeviceAdminAndAsksToDeleteTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, LanraRiaApplication.DeviceAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);

        DeinstallActivity activity = Robolectric.buildActivity(DeinstallActivity.class,
                new Intent(app, DeinstallActivity.class).putExtra("shouldDeleteSdCardData", false)).setup().get();
        Intent[] started = new Intent[1];
        Page.waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent delete = started[0];

        assertFalse(dpm.isAdminActive(admin));
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
        assertTrue(activity.isFinishing());
    }
}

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
import android.os.Looper;

import com.lanraria.core.LanraRiaApplication;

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
        Intent delete = null;
        for (int i = 0; i < 250 && delete == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            delete = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }

        assertFalse(dpm.isAdminActive(admin));
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
        assertTrue(activity.isFinishing());
    }
}

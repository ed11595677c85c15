package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.common.eventbus.Subscribe;
import com.lanraria.events.AsyncEventLogger;
import com.lanraria.objectmodel.Page;
import com.lanraria.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class LanraRiaApplicationTest {

    @Test
    public void deviceAdminPoliciesAreDeclared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, LanraRiaApplication.DeviceAdminReceiver.class);
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = receiver;

        DeviceAdminInfo info = new DeviceAdminInfo(app, resolveInfo);

        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD));
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_RESET_PASSWORD));
        assertEquals("android.permission.BIND_DEVICE_ADMIN", receiver.permission);
    }

    @Test
    public void uncaughtExceptionsGoToTheAppsLogger() throws Exception {
        List<String> logged = new CopyOnWriteArrayList<>();
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AsyncEventLogger.class).register(new Object() {
            @Subscribe
            public void on(Log.LogEvent event) {
                logged.add(event.message);
            }
        });

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("FinalizerWatchdogDaemon"), new IllegalStateException());

        Page.waitUntil(() -> logged.contains("Ignoring uncaught exception in FinalizerWatchdogDaemon"));
    }
}

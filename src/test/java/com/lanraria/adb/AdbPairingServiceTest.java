package com.lanraria.adb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adb.AdbDaemon;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.lanraria.R;
import com.lanraria.objectmodel.Page;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AdbPairingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AdbPairingService> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void pairsWithTheTypedCodeAndGrantsThePermissions() throws Exception {
        try (AdbDaemon daemon = new AdbDaemon("482913")) {
            Notification result = pairWith("482913");

            assertEquals("Pairing succeeded", result.extras.getString(Notification.EXTRA_TITLE));
            assertTrue(daemon.getExecuted().contains("pm grant com.lanraria.online android.permission.WRITE_SECURE_SETTINGS"));
            assertTrue(daemon.getExecuted().contains("dpm set-device-owner com.lanraria.online/com.lanraria.core.LanraRiaApplication$DeviceAdminReceiver"));
        }
    }

    @Test
    public void refusesAWrongCode() throws Exception {
        try (AdbDaemon daemon = new AdbDaemon("482913")) {
            Notification result = pairWith("111111");

            assertEquals("The pairing code was rejected.", result.extras.getString(Notification.EXTRA_TEXT));
            assertTrue(daemon.getExecuted().isEmpty());
        }
    }

    @Test
    public void theStopActionStopsTheService() {
        service = Robolectric.buildService(AdbPairingService.class, AdbPairingService.Companion.startIntent(app)).create().startCommand(0, 1);
        Notification.Action stop = shadowOf(service.get()).getLastForegroundNotification().actions[0];

        service.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Starts pairing, types the code into the notification's reply action and waits for the result notification. */
    private Notification pairWith(String code) throws InterruptedException {
        service = Robolectric.buildService(AdbPairingService.class, AdbPairingService.Companion.startIntent(app)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Notification prompt = notification();
        Notification.Action reply = prompt.actions[0];
        Intent replyIntent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), code);
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), replyIntent, typed);

        service.withIntent(replyIntent).startCommand(0, 2);

        String searching = app.getString(R.string.wireless_debugging_paused);
        Notification[] shown = new Notification[1];
        Page.waitUntil(() -> (shown[0] = notification()) != null && !searching.equals(shown[0].extras.getString(Notification.EXTRA_TITLE)));
        return shown[0];
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }
}

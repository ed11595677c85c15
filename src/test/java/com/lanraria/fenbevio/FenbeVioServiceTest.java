package com.lanraria.fenbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;
import com.lanraria.AndroidHost;
import com.lanraria.stubs.ManagementServer;
import com.lanraria.util.Log;

import events.StatusEvent;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class FenbeVioServiceTest {

    private final ManagementServer server = new ManagementServer(3600).addUser("admin", "secret", 7);
    private Injector injector;
    private ServiceController<FenbeVioService> service;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        injector = RoboGuice.getInjector(app);
        server.start();
        server.pointAppAt(app);
        assertNull(RegistrationTest.register(injector.getInstance(Registration.class), RegistrationTest.user(server, "secret")));
        // the device set its clock from the server before, so the service does not wait for a time sync
        app.getSharedPreferences("FenbeVio", 0).edit().putLong("lastSync", System.currentTimeMillis()).commit();

        service = Robolectric.buildService(FenbeVioService.class).create();
        assertNotNull(server.awaitCall("requireJobs", "", 60000));
    }

    @After
    public void tearDown() throws Exception {
        DateTimeUtils.setCurrentMillisSystem();
        AndroidHost.destroyFenbeVio(service);
        server.stop();
    }

    @Test
    public void keepsTheConnectionAndReconnectsAfterTheServerDropsIt() throws Exception {
        int connections = server.machineConnections();
        Thread.sleep(5000);
        assertEquals(connections, server.machineConnections());

        server.dropConnections();
        // the client waits minutes before it connects again: the clock runs 100 s a second meanwhile
        for (int i = 1; i <= 600 && server.machineConnections() == connections; i++) {
            DateTimeUtils.setCurrentMillisOffset(i * 10_000L);
            Thread.sleep(100);
        }
        assertTrue(server.machineConnections() > connections);
    }

    @Test
    public void aStatusEventOnTheBusIsStoredAndSentAsSendStatus() throws Exception {
        injector.getInstance(EventBus.class).post(new StatusEvent(StatusEvent.StatusEventType.AppStarted, "Quiz"));

        assertNotNull(server.awaitCall("sendStatus", "Quiz", 60000));
    }

    @Test
    public void aLogRecordGoesThroughLogsDbAndIsSentAsSendLog() throws Exception {
        injector.getInstance(Log.class).error("Quiz", 4711, "Printer out of paper");
        // the client sends logs only minutes after its start: let that time pass, and wake its sending loop with new data
        DateTimeUtils.setCurrentMillisOffset(3 * 60 * 1000);
        injector.getInstance(EventBus.class).post(new StatusEvent(StatusEvent.StatusEventType.AppStarted, "Quiz"));

        assertNotNull(server.awaitCall("sendLog", "Printer out of paper", 60000));
    }

    @Test
    public void theServiceStopsOnShutdown() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}

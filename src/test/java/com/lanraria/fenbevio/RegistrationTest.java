package com.lanraria.fenbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.stubs.ManagementServer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final ManagementServer server = new ManagementServer(3600).addUser("admin", "secret", 7);
    private Registration registration;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.start();
        server.pointAppAt(context);
        registration = RoboGuice.getInjector(context).getInstance(Registration.class);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    static ConnectionInfo user(ManagementServer server, String password) {
        ConnectionInfo info = new ConnectionInfo();
        info.server = server.getHost();
        info.port = server.getPort();
        info.userName = "admin";
        info.password = password;
        return info;
    }

    static RegistrationError register(Registration registration, ConnectionInfo info) throws Exception {
        CompletableFuture<RegistrationError> done = new CompletableFuture<>();
        registration.register(info, null, "Kiosk 1", null, null, null, Registration.AddMachineBehaviour.AddMachine,
                (error, serverInfo) -> done.complete(error));
        return done.get(60, TimeUnit.SECONDS);
    }

    @Test
    public void registeringStoresGuidAndTokenAndUnregisteringRemovesThem() throws Exception {
        assertNull(register(registration, user(server, "secret")));

        ConnectionInfo stored = registration.getConnectionInfo();
        assertTrue(server.isRegistered(stored.guid));
        assertFalse(stored.token.isEmpty());
        assertEquals("Kiosk 1", RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BlackboardManagerInterface.class).GetNValue("StC.MachineInfo.Name"));

        CompletableFuture<RegistrationError> unregistered = new CompletableFuture<>();
        registration.unregister(user(server, "secret"), unregistered::complete);
        assertNull(unregistered.get(60, TimeUnit.SECONDS));
        assertNull(registration.getConnectionInfo());
        assertFalse(server.isRegistered(stored.guid));
    }

    @Test
    public void aWrongPasswordGivesWrongCredentials() throws Exception {
        CompletableFuture<JSONObject> error = new CompletableFuture<>();
        registration.getUserRights("admin", "wrong", (e, rights) -> error.complete(e));
        assertEquals("WrongCredentials", error.get(60, TimeUnit.SECONDS).getString("name"));
    }

    @Test
    public void httpsQueriesReturnWhatTheServerServes() throws Exception {
        CompletableFuture<JSONObject> host = new CompletableFuture<>();
        registration.validateHostName(server.getHost(), server.getPort(), false, (e, h) -> host.complete(h));
        assertEquals(server.getHost(), host.get(60, TimeUnit.SECONDS).getString("hostName"));

        CompletableFuture<JSONArray> countries = new CompletableFuture<>();
        registration.getCountries(server.getHost(), server.getPort(), (e, c) -> countries.complete(c));
        assertTrue(countries.get(60, TimeUnit.SECONDS).toString().contains("\"Germany\""));

        assertNull(register(registration, user(server, "secret")));
        CompletableFuture<Integer> rights = new CompletableFuture<>();
        registration.getUserRights("admin", "secret", (e, r) -> rights.complete(r));
        assertEquals(Integer.valueOf(7), rights.get(60, TimeUnit.SECONDS));
    }
}

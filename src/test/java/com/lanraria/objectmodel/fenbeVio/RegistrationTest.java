package com.lanraria.objectmodel.fenbeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanraria.fenbevio.FenbeVioService;
import com.lanraria.objectmodel.Page;
import com.lanraria.stubs.ManagementServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void pageRegistersTheDeviceAndTheClientStarts() throws Exception {
        ManagementServer server = new ManagementServer(3600).addUser("admin", "secret", 7);
        server.start();
        try {
            Page page = new Page();
            server.pointAppAt(page.app);
            page.startedServices();
            assertEquals(false, page.call("fenbeVio.registration.isRegistered"));

            JSONObject user = new JSONObject().put("server", server.getHost()).put("port", server.getPort())
                    .put("userName", "admin").put("password", "secret");
            page.call("fenbeVio.registration.register", user, new JSONObject().put("displayName", "Lobby kiosk"), false, 5);

            JSONArray result = page.awaitCallback(5);
            assertTrue(result.isNull(0));
            assertTrue(server.isRegistered(result.getString(2)));
            assertEquals(true, page.call("fenbeVio.registration.isRegistered"));
            assertTrue(page.startedServices().stream().anyMatch(i -> FenbeVioService.class.getName().equals(i.getComponent().getClassName())));
        } finally {
            server.stop();
        }
    }

    @Test
    public void masterPasswordComesWithItsKeyAndSaltBytes() throws Exception {
        Page page = new Page();
        page.call("fenbeVio.blackboard.set", "CtS.Security.MasterPassword",
                "{\"key\":\"AQI=\",\"salt\":\"/w==\",\"iterations\":1000,\"algorithm\":\"pbkdf2\",\"digest\":\"sha256\"}");

        JSONObject info = (JSONObject) page.call("fenbeVio.registration.getMasterPassword");
        assertEquals("[1,2]", info.getJSONArray("key").toString());
        assertEquals("[-1]", info.getJSONArray("salt").toString());
    }
}

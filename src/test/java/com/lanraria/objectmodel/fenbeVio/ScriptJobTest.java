package com.lanraria.objectmodel.fenbeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.lanraria.AndroidHost;
import com.lanraria.fenbevio.FenbeVioService;
import com.lanraria.objectmodel.Page;
import com.lanraria.stubs.ManagementServer;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScriptJobTest {

    private static final String SHELL = "com.lanraria.android.ShellService.";

    private final ManagementServer server = new ManagementServer(3600).addUser("admin", "secret", 7);
    private ServiceController<FenbeVioService> service;

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            AndroidHost.destroyFenbeVio(service);
        }
        server.stop();
    }

    @Test
    public void serverScriptJobRunsInThePageAndItsResultGoesBack() throws Exception {
        server.start();
        Page page = new Page();
        server.pointAppAt(page.app);
        page.call("fenbeVio.scriptJob.setOnAddedCallback", 1, 2);
        JSONObject user = new JSONObject().put("server", server.getHost()).put("port", server.getPort())
                .put("userName", "admin").put("password", "secret");
        page.call("fenbeVio.registration.register", user, new JSONObject().put("displayName", "Lobby kiosk"), false, 5);
        assertTrue(page.awaitCallback(5).isNull(0));
        page.app.getSharedPreferences("FenbeVio", 0).edit().putLong("lastSync", System.currentTimeMillis()).commit();
        service = Robolectric.buildService(FenbeVioService.class).create();

        // The client reads no server request until the root shell has answered its "date -u" (set the clock from
        // requireJobs): this device has no root.
        Intent[] setClock = new Intent[1];
        Page.waitUntil(() -> page.startedServices().stream()
                .filter(i -> String.valueOf(i.getStringExtra(SHELL + "EXTRA_COMMAND_LINE")).startsWith("date -u "))
                .peek(i -> setClock[0] = i).count() > 0);
        page.app.sendBroadcast(new Intent("com.lanraRia.android.shellService.SHELL_START_FAILED").setPackage(page.app.getPackageName())
                .putExtra(SHELL + "EXTRA_REQUEST_ID", setClock[0].getStringExtra(SHELL + "EXTRA_REQUEST_ID"))
                .putExtra("com.lanraRia.android.shellService.SHELL_EXCEPTION", "su: not found"));

        CompletableFuture<JsonObject> answer = server.executeJob("Script", Map.of("script", "showOffer('spring')"));
        JSONArray added = page.awaitCallback(1);
        assertEquals("showOffer('spring')", added.getString(1));
        assertEquals("Running", answer.get(60, TimeUnit.SECONDS).getAsJsonObject("result").get("state").getAsString());
        page.call("fenbeVio.scriptJob.finish", added.getString(0), 3, "offer missing");

        assertNotNull(server.awaitCall("sendJobResult", "offer missing", 60000));
    }
}

package com.lanraria.objectmodel.network;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.lanraria.objectmodel.Page;

import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AjaxTest {

    @Test
    public void requestsToAServerComeBackAsBase64() throws Exception {
        Page page = new Page();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody("Grüße"));
            server.start();

            page.call("network.ajax.load", server.url("/greeting").toString(), 5);

            JSONArray result = page.awaitCallback(5);
            assertEquals("Grüße", new String(Base64.decode(result.getString(1), Base64.NO_WRAP), StandardCharsets.UTF_8));
            assertEquals(200, result.getInt(2));
            assertEquals("/greeting", server.takeRequest().getPath());

            server.enqueue(new MockResponse().setResponseCode(201));
            String body = Base64.encodeToString("{\"a\":1}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            page.call("network.ajax.load", server.url("/items").toString(), 6, "POST", body, "application/json");
            assertEquals(201, page.awaitCallback(6).getInt(2));
            RecordedRequest post = server.takeRequest();
            assertEquals("application/json; charset=UTF-8", post.getHeader("Content-Type"));
            assertEquals("{\"a\":1}", post.getBody().readUtf8());
        }
    }
}

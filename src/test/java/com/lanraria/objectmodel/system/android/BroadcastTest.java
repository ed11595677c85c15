package com.lanraria.objectmodel.system.android;

import static org.junit.Assert.assertEquals;

import com.lanraria.objectmodel.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    private static JSONObject extra(String key, String type, String value) throws Exception {
        return new JSONObject().put("key", key).put("type", type).put("value", value);
    }

    @Test
    public void sentIntentReachesTheReceiverWithItsExtras() throws Exception {
        Page page = new Page();
        int receiver = (Integer) page.call("system.android.broadcast.registerReceiver", "org.example.PING", 7);

        page.call("system.android.broadcast.sendBroadcast", new JSONObject().put("action", "org.example.PING")
                .put("extras", new JSONArray().put(extra("count", "int", "5")).put(extra("name", "string", "kiosk"))));

        JSONObject extras = page.awaitCallback(7).getJSONObject(0);
        assertEquals(5, extras.getInt("count"));
        assertEquals("kiosk", extras.getString("name"));
        page.call("system.android.broadcast.removeReceiver", receiver);
    }
}

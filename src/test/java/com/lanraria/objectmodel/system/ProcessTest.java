package com.lanraria.objectmodel.system;

import static org.junit.Assert.assertEquals;

import com.lanraria.objectmodel.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessTest {

    @Test
    public void childProcessRunsButTheRemoteAppIsRefusedWhileUnlicensed() throws Exception {
        Page page = new Page();

        int child = (Integer) page.call("system.process.create", new JSONArray().put("sh").put("-c").put("read line; echo got $line"),
                page.app.getCacheDir().getPath(), new JSONObject(), false);
        page.call("system.process.registerStdOutLineListener", 12, child);
        assertEquals(true, page.call("system.process.start", child));
        page.call("system.process.writeStdInLine", child, "hello");
        assertEquals("[\"got hello\"]", page.awaitCallback(12).toString());

        int remote = (Integer) page.call("system.process.createRemoteAppProcess", new JSONObject());
        assertEquals(false, page.call("system.process.start", remote));
    }

    @Test
    public void restartRunsTheProcessAgain() throws Exception {
        Page page = new Page();
        int child = (Integer) page.call("system.process.create", new JSONArray().put("sh").put("-c").put("cat"),
                page.app.getCacheDir().getPath(), new JSONObject(), false);

        assertEquals(true, page.call("system.process.start", child));
        assertEquals(true, page.call("system.process.restart", child));
        assertEquals(true, page.call("system.process.isRunning", child));
        page.call("system.process.stop", child);
    }
}

package com.lanraria.objectmodel.services;

import static org.junit.Assert.assertEquals;

import com.lanraria.objectmodel.Page;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NodeTest {

    @Test
    public void serviceDoesNotStartWithoutTheNodeRuntime() throws Exception {
        Page page = new Page();

        int id = (Integer) page.call("services.node.create", "Quiz", "scores", "/apps/quiz/service.js", false, new JSONArray().put("--port=0"));

        assertEquals(false, page.call("services.node.start", id));
        assertEquals(true, page.call("services.node.isStopped", id));
    }
}

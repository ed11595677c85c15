package com.lanraria.objectmodel.ui;

import static org.junit.Assert.assertEquals;

import com.lanraria.objectmodel.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewTest {

    @Test
    public void clippedViewIsClippedAndMoved() throws Exception {
        Page page = new Page();
        int id = (Integer) page.call("ui.views.textInput.create");

        page.call("ui.view.clipRect", id, new JSONObject().put("left", 10).put("top", 10).put("right", 110).put("bottom", 60));
        page.call("ui.view.left", id, 30);
        assertEquals(10, ((JSONObject) page.call("ui.view.clipRect", id)).getInt("left"));
        assertEquals(30, page.call("ui.view.left", id));

        // a null rectangle removes the clipping
        page.call("ui.view.clipRect", id, "null");
        page.call("ui.view.left", id, 40);
        assertEquals(0, ((JSONObject) page.call("ui.view.clipRect", id)).getInt("left"));
        assertEquals(40, page.call("ui.view.left", id));
    }
}

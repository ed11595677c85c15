package com.lanraria.objectmodel.fenbeVio;

import static org.junit.Assert.assertEquals;

import com.lanraria.objectmodel.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlackboardTest {

    @Test
    public void valuesAreSetFoundAndRemoved() throws Exception {
        Page page = new Page();

        page.call("fenbeVio.blackboard.set", "Kiosk.Lobby.Color", "blue");
        page.call("fenbeVio.blackboard.set", "Kiosk.Lobby.Volume", 7);
        page.call("fenbeVio.blackboard.set", "Other.Key", "x");
        assertEquals("[{\"key\":\"Kiosk.Lobby.Color\",\"value\":\"blue\"},{\"key\":\"Kiosk.Lobby.Volume\",\"value\":7}]",
                page.call("fenbeVio.blackboard.getAll", "Kiosk.Lobby.*").toString());

        page.call("fenbeVio.blackboard.remove", "Kiosk.Lobby.Color");
        assertEquals("[{\"key\":\"Kiosk.Lobby.Volume\",\"value\":7}]", page.call("fenbeVio.blackboard.getAll", "Kiosk.Lobby.*").toString());
    }
}

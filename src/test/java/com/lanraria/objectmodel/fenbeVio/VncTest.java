package com.lanraria.objectmodel.fenbeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.EventBus;
import com.lanraria.fenbevio.VncServer;
import com.lanraria.objectmodel.Page;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VncTest {

    @Test
    public void startedSessionIsReportedToThePage() throws Exception {
        Page page = new Page();
        page.call("fenbeVio.vnc.registerSessionStartedListener", 6);
        VncServer vncServer = new VncServer(page.app, null, null, page.injector.getInstance(EventBus.class), null);

        try (ServerSocket viewer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertTrue(vncServer.StartSession("127.0.0.1", viewer.getLocalPort()));
            assertEquals("[]", page.awaitCallback(6).toString());
        } finally {
            vncServer.Close();
        }
    }
}

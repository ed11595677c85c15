package com.lanraria.objectmodel.system;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanraria.objectmodel.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void connectivityListenerHearsTheConnectionGoAndComeBack() throws Exception {
        Page page = new Page();
        page.call("system.network.registerConnectivityChangedListener", 4);

        page.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertEquals("[false]", page.awaitCallback(4).toString());
        page.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("[true]", page.awaitCallback(4).toString());
    }
}

package com.lanraria.objectmodel.system;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import com.lanraria.objectmodel.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

    @Test
    public void statusComesFromTheBatteryBroadcast() throws Exception {
        Page page = new Page();
        page.call("system.battery.registerChangedListener", 8);

        page.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 2)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        String status = "{\"percentage\":90,\"plugged\":\"usb\",\"status\":\"charging\"}";
        assertEquals("[" + status + "]", page.awaitCallback(8).toString());
        assertEquals(status, page.call("system.battery.status").toString());
    }
}

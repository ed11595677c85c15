package com.lanraria.objectmodel.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.lanraria.objectmodel.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    @Test
    public void serialPortOnAnAttachedUsbDeviceLoopsWhatIsWrittenBackAsData() throws Exception {
        Page page = new Page();
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) page.app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        page.call("devices.registerRegisteredListener", 1);

        page.call("devices.registerDevice", "scanner", "SerialPort", "Automatic", false, new JSONObject(), 2);
        int id = page.awaitCallback(2).getInt(0);
        assertEquals("[" + id + ",\"scanner\",\"SerialPort\"]", page.awaitCallback(1).toString());
        assertEquals("Started", page.call("devices.state", id));
        assertEquals(id, page.call("devices.getByName", "scanner"));

        page.call("devices.registerDataListener", 3, id);
        page.call("devices.serial.writeLine", id, "ping");
        assertEquals("[\"ping\\n\"]", page.awaitCallback(3).toString());
        assertEquals("ping\n", page.call("devices.lastData", id));

        page.call("devices.stop", id, 4);
        assertEquals("[]", page.awaitCallback(4).toString());
        assertEquals("ex: class java.io.IOException", page.invoke("devices.serial.writeText", id, "late").getString("error"));
    }

    @Test
    public void geccoDeviceIsImplementedByThePage() throws Exception {
        Page page = new Page();
        page.call("devices.registerDevice", "pad", "Gecco", "Manual", false, new JSONObject(), 1);
        int id = page.awaitCallback(1).getInt(0);
        page.call("devices.registerStateChangedListener", 2, id);
        page.call("devices.gecco.registerMethodCallRequestListener", 3, id);

        page.call("devices.gecco.reportDeviceStarted", id);
        assertEquals("[\"Started\"]", page.awaitCallback(2).toString());
        page.call("devices.gecco.requestMethodCall", id, new JSONObject().put("name", "beep"), 4);
        JSONArray request = page.awaitCallback(3);
        assertEquals("beep", request.getJSONObject(0).getString("name"));
        page.call("devices.gecco.methodCallResponse", request.getInt(1), new JSONObject().put("result", 42));
        assertEquals("[{\"result\":42,\"error\":\"\"}]", page.awaitCallback(4).toString());
    }
}

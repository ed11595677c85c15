// A stand-in for the USB serial port device: the serial driver and the hardware cannot be had
// here. It opens when the configured USB device is attached and permitted, and its line is looped
// back: what is written comes back as the device's data.
package device;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SerialDevice extends Device {
    private final UsbManager usbManager;
    private final PendingIntent permissionIntent;

    public SerialDevice(UsbManager usbManager, String name, JSONObject config, PendingIntent permissionIntent) {
        super(name, "SerialPort", config);
        this.usbManager = usbManager;
        this.permissionIntent = permissionIntent;
    }

    @Override
    public void start() throws IOException {
        JSONObject config = (JSONObject) getConfig();
        int deviceId = config == null ? -1 : config.optInt("deviceId", -1);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (deviceId == -1 || device.getDeviceId() == deviceId) {
                if (!usbManager.hasPermission(device)) {
                    usbManager.requestPermission(device, permissionIntent);
                    throw new IOException("No permission for USB device " + device.getDeviceName());
                }
                setState(DeviceState.STARTED);
                return;
            }
        }
        throw new IOException("No USB device attached for " + getName());
    }

    @Override
    public void stop() {
        setState(DeviceState.STOPPED);
    }

    private void checkStarted() throws IOException {
        if (getState() != DeviceState.STARTED) {
            throw new IOException("The serial port " + getName() + " is not open.");
        }
    }

    public void writeBytes(byte[] bytes) throws IOException {
        writeText(new String(bytes, StandardCharsets.UTF_8));
    }

    public void writeText(String text) throws IOException {
        checkStarted();
        fireData(text);
    }

    public void writeLine(String line) throws IOException {
        writeText(line + "\n");
    }

    public void clearInBuffer() {
    }

    public void clearOutBuffer() {
    }
}

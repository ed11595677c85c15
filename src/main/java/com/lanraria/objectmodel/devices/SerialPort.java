/*
 * Forwards serial-device operations from RPC callers. Each method looks the id up, casts it to
 * SerialDevice and forwards one buffer-clearing or write call, so the id must name an existing
 * serial device.
 */
package com.lanraria.objectmodel.devices;

import device.SerialDevice;

import com.google.inject.Inject;
import com.lanraria.devices.DeviceManager;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;

import java.io.IOException;

@RPCInterface("devices.serial")
public class SerialPort {

    ObjectModel objectModel;
    DeviceManager deviceManager;

    @Inject
    public SerialPort(ObjectModel objectModel, DeviceManager deviceManager) {
        this.objectModel = objectModel;
        this.deviceManager = deviceManager;
    }

    public void discardInBuffer(int deviceId) {
        SerialDevice d = (SerialDevice)deviceManager.getDeviceById(deviceId);
        d.clearInBuffer();
    }

    public void discardOutBuffer(int deviceId) {
        SerialDevice d = (SerialDevice)deviceManager.getDeviceById(deviceId);
        d.clearOutBuffer();
    }

    /**
     * An IOException from the device write propagates to the RPC caller; writeLine and writeText
     * work the same way.
     */
    public void writeBytes(int deviceId, byte[] bytes) throws IOException {
        SerialDevice d = (SerialDevice)deviceManager.getDeviceById(deviceId);
        d.writeBytes(bytes);
    }

    public void writeLine(int deviceId, String line) throws IOException {
        SerialDevice d = (SerialDevice)deviceManager.getDeviceById(deviceId);
        d.writeLine(line);
    }

    public void writeText(int deviceId, String text) throws IOException {
        SerialDevice d = (SerialDevice)deviceManager.getDeviceById(deviceId);
        d.writeText(text);
    }
}

/*
 * Handles the USB permission result broadcast. It reads the device and the granted flag from the
 * intent extras and logs them, and does nothing when the intent carries no device.
 */
package com.lanraria.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * Broadcast receiver that logs the result of USB permission requests.
 */
public class UsbBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // A missing extra counts as not granted.
        boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        if(device != null) {
            Log.d("UsbBroadcastReceiver","device: " + device.getDeviceName() + " permission: "+hasPermission);
        }
    }
}

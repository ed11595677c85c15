package com.lanraria.devices;

import device.Device;
import device.GeccoDevice;
import device.EmulatedKeyboardDevice;
import device.DeviceRegistrationListener;
import device.SerialDevice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.view.KeyEvent;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import compat.ReceiverRegistrar;

/**
 * This service manages all registered devices.
 *
 */
public class DeviceManager 
{
    /**
     * Two indexes over the same devices. createDevice and removeDevice update both.
     */
    HashMap<String, Device> devicesByName = new HashMap<>();
    HashMap<Integer, Device> devicesById = new HashMap<>();
    List<DeviceRegistrationListener> registrationListeners = new ArrayList<>();
    List<DeviceRegistrationListener> removalListeners = new ArrayList<>();
    BroadcastReceiver usbReceiver;
    PendingIntent permissionIntent;
    UsbManager usbManager;
    Context context;
    
    @Inject
    public DeviceManager(Context context) 
    {
        this.context = context;
        usbManager = context.getSystemService(UsbManager.class);
        usbReceiver = new UsbBroadcastReceiver();

        var intent = new Intent("com.lanraria.devices.USB_PERMISSION");
        intent.setPackage(context.getPackageName());
        // The explicit package limits delivery to this app. FLAG_MUTABLE lets the system add the
        // device and permission extras.
        permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Adds a new listener to be called whenever a device is registered.
     * @param listener
     */
    public void addRegistrationListener(DeviceRegistrationListener listener) 
    {
    	// A null listener is logged but still added.
    	if(listener == null) 
    	{
    		Log.e("DeviceManager", "addRegistrationListener: listener is null");
    	}
        registrationListeners.add(listener);
    }

    /**
     * Adds a new listener to be called whenever a device is unregistered.
     * @param listener
     */        
    public void addRemovalListener(DeviceRegistrationListener listener) 
    {
        removalListeners.add(listener);
    }

    /**
     * Sends a keyboard event to all emulated keyboard devices.
     * @param eventInfo The information about the event to be sent.
     * @return true if any device handled the event.
     */
    public boolean dispatchKeyEvent(KeyEvent eventInfo) 
    {
        boolean ret = false;
        for(var device: devicesById.values()) 
        {
            if(device instanceof EmulatedKeyboardDevice)
            {
                // Uses |= rather than ||, so every keyboard device sees the event even after one
                // has handled it.
                ret |= ((EmulatedKeyboardDevice)device).handleKeyEvent(eventInfo);
            }
        }
        return ret;
    }

    /**
     * 
     * @return An array containing all currently registered devices. Note that devices are not necessarily started.
     */
    public Device[] getAllDevices() 
    {
        // Returns a snapshot. Later registrations and removals do not change the array.
        return devicesById.values().toArray(new Device[0]);
    }

    /**
     * 
     * @param type the device type.
     * @return The currently registered devices of the requested type.
     */        
    public Device[] getDevicesByType(String type) 
    {
        List<Device> devices = new ArrayList<>();
        for(var device: devicesById.values()) 
        {
            if(device.getType().equals(type))
            {
                devices.add(device);
            }
        }
        return devices.toArray(new Device[0]);
    }        


    /**
     * 
     * @param deviceId The id of the device.
     * @return The instance of the device found, or null if no device has that id.
     */
    public Device getDeviceById(int deviceId)
    {
        // Null is never stored as a value, so this matches a plain get.
        if (devicesById.containsKey(deviceId))
        {
            return devicesById.get(deviceId);
        }
        return null;		
    }

    /**
     * 
     * @param name The name of the device.
     * @return The instance of the device found, or null if no device has that name.
     */
    public Device getDeviceByName(String name) 
    {
        if (devicesByName.containsKey(name))
        {
            return devicesByName.get(name);
        }
        return null;
    }

    /**
     * 
     * @return An array of all currently attached USB device ids.
     */
    public Integer[] getUsbDeviceIds() 
    {
        // One id for each attached USB device, or an empty array when none are attached.
        return Arrays.stream(usbManager.getDeviceList().values().toArray()).map(x -> ((UsbDevice)x).getDeviceId()).toArray(Integer[]::new);
    }        

	public Device createDevice(String name, String type, String startMode, boolean restartOnFailure, JSONObject deviceConfiguration) throws Exception 
    {
    
        Device device = null;
        // An unknown type leaves device null, and nothing is registered or notified. A null type
        // throws NullPointerException from the switch.
        switch(type) 
        {
            case "Gecco":
                device = new GeccoDevice(name, deviceConfiguration);
                break;
            case "SerialPort":
                device = new SerialDevice(usbManager, name, deviceConfiguration, permissionIntent);
                break;
            case "EmulatedKeyboard":
                device = new EmulatedKeyboardDevice(name, deviceConfiguration);
                break;
        }
        //Invalid device, nothing to notify.
        if(device == null)
        {
            return device;
        }
        
        // A name that is already registered has its name entry replaced.
        var previous = devicesByName.put(name, device);
        if(previous != null)
        {
            devicesById.remove(previous.getId());
        }
        devicesById.put(device.getId(), device);
        
        // Listeners are notified before start. A device that then fails to start stays registered.
        for(DeviceRegistrationListener listener: registrationListeners)
        {
            listener.onDeviceChanged(device, name, type);
        }

        
        // Only "Manual" skips start. Only "AutomaticAndIgnoreErrors" swallows a start failure. Any
        // other mode rethrows it wrapped in a RuntimeException.
        if(!startMode.equals("Manual"))
        {
            try
            {
	            device.start();
            }
            catch (Exception e)
            {
            	if(!startMode.equals("AutomaticAndIgnoreErrors")) 
            	{
            		throw new RuntimeException(e);
            	}
			}
        }
        return device;
    }

    public void registerUsbReceiver() 
    {
        ReceiverRegistrar.registerReceiver(context,usbReceiver,new IntentFilter("com.lanraria.devices.USB_PERMISSION"),Context.RECEIVER_EXPORTED);
    }


    /**
     * Removes a registration listener.
     * @param listener
     */
    public void removeRegistrationListener(DeviceRegistrationListener listener) 
    {
        registrationListeners.remove(listener);
    }

    /**
     * Removes a removal listener.
     * @param listener
     */
    public void removeRemovalListener(DeviceRegistrationListener listener) 
    {
        removalListeners.remove(listener);
    }

    /**
     * Releases every registered device.
     */
    public void stopAllDevices() 
    {
        for(var device: devicesById.values()) 
        {
            // Releases each device but leaves it in both maps.
            device.release();
        }
    }

    /**
     * Unregisters a device and notifies the removal listeners.
     * @param name The name of the device to be removed
     */
    public void removeDevice(String name) 
    {
        var device = devicesByName.get(name);
        if(device == null) 
        {
            return;
        }

        devicesByName.remove(name);
        devicesById.remove(device.getId());
        
        for(var listener: removalListeners) 
        {
            // The type is read from the device, since the caller gives only a name.
            listener.onDeviceChanged(device, name, device.getType());
        }
    }
    
    public void unregisterUsbReceiver() {
        // Context.unregisterReceiver throws IllegalArgumentException if the receiver is not
        // registered, so each call must follow registerUsbReceiver.
        context.unregisterReceiver(usbReceiver);
    }
}

/*
 * Exposes the device manager to RPC callers by numeric device id. Query methods look a device up
 * and return its ids, config, last data, name, type or state. Register methods attach listeners
 * whose events go back through the object model as callbacks keyed by the caller's callbackId.
 * Each listener is stored under that callbackId, with its device where it is per-device, so the
 * matching unregister method or dispose can detach it later. Creating, starting and stopping
 * devices run on new threads and report their outcome by callback instead of by return value.
 */
package com.lanraria.objectmodel.devices;

import device.Device;
import device.DeviceEventListener;
import device.DeviceRegistrationListener;
import device.DeviceState;
import device.ErrorListener;
import device.ReadyListener;
import device.ResetStoredDataListener;
import device.StateChangedListener;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.devices.DeviceManager;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import functional.Pair2;

@RPCInterface("devices")
public class Devices implements Disposable {

    ObjectModel objectModel;
    DeviceManager deviceManager;
    /**
     * Per-device listener maps keyed by callbackId. The device is kept beside the listener because
     * the remove call must go to the device the listener was added to, and unregistering finds it
     * here without another manager lookup.
     */
    Map<Integer, Pair2<Device, DeviceEventListener>> deviceEventListeners = new HashMap<>();
    Map<Integer, Pair2<Device, ResetStoredDataListener>> resetStoredDeviceDataListeners = new HashMap<>();
    Map<Integer, Pair2<Device, StateChangedListener>> stateChangedListeners = new HashMap<>();
    Map<Integer, Pair2<Device, ErrorListener>> errorListeners = new HashMap<>();
    /**
     * These two hold manager-wide listeners, so only the listener is kept. One map's listeners are
     * added through addRegistrationListener and the other's through addRemovalListener.
     */
    Map<Integer, DeviceRegistrationListener> registrationListenerMap = new HashMap<>();
    Map<Integer, DeviceRegistrationListener> unregistrationListenerMap = new HashMap<>();
    Map<Integer, Pair2<Device, ReadyListener>> readyEventListenerMap = new HashMap<>();

    @Inject
    public Devices(ObjectModel objectModel, DeviceManager deviceManager) {
        this.objectModel = objectModel;
        this.deviceManager = deviceManager;
    }

    /**
     * Detaches each stored listener from the device or manager it was added to, then empties that
     * map, so later per-device unregister calls find no entry and do nothing.
     */
    @Override
    public void dispose() {
        for (Pair2<Device, DeviceEventListener> listenerPair: deviceEventListeners.values()) {
            listenerPair.first.removeEventListener(listenerPair.second);
        }
        deviceEventListeners.clear();

        for (Pair2<Device, ResetStoredDataListener> listenerPair: resetStoredDeviceDataListeners.values()) {
            listenerPair.first.removeResetStoredDataListener(listenerPair.second);
        }
        resetStoredDeviceDataListeners.clear();

        for (Pair2<Device, StateChangedListener> listenerPair: stateChangedListeners.values()) {
            listenerPair.first.removeStateChangedListener(listenerPair.second);
        }
        stateChangedListeners.clear();

        for (DeviceRegistrationListener js7DeviceRegistrationListener : registrationListenerMap.values()) {
            deviceManager.removeRegistrationListener(js7DeviceRegistrationListener);
        }
        registrationListenerMap.clear();

        for (DeviceRegistrationListener listener: unregistrationListenerMap.values()) {
            deviceManager.removeRemovalListener(listener);
        }
        unregistrationListenerMap.clear();

        for (Pair2<Device, ReadyListener> readyEventListenerPair: readyEventListenerMap.values()) {
            readyEventListenerPair.first.removeReadyListener(readyEventListenerPair.second);
        }
        readyEventListenerMap.clear();

        for (Pair2<Device, ErrorListener> errorListenerPair: errorListeners.values()) {
            errorListenerPair.first.removeErrorListener(errorListenerPair.second);
        }
        errorListeners.clear();
   }

    /**
     * Collects the id of every device the manager holds, in the order getAllDevices returns them;
     * an empty manager gives an empty array.
     */
    public Integer[] getAll() {
        Device[] devices = deviceManager.getAllDevices();
        Integer[] deviceIds = Arrays.stream(devices).map(Device::getId)
                .toArray(Integer[]::new);
        return deviceIds;
    }

    /**
     * -1 marks a name the manager does not know, because the primitive int return type cannot
     * carry null.
     */
    public int getByName(String name) {
        Device result = deviceManager.getDeviceByName(name);
        return (result != null) ? result.getId() : -1;
    }

    public Integer[] getByType(String type) {
        Device[] devices = deviceManager.getDevicesByType(type);
        Integer[] deviceIds = Arrays.stream(devices).map(Device::getId)
                .toArray(Integer[]::new);
        return deviceIds;
    }

    /**
     * An unknown id yields null rather than an error; lastData, name and type use the same
     * lookup-then-null pattern.
     */
    @RPCMethod("config")
    public Object getConfig(int deviceId) {
        Object result = null;
        Device d = deviceManager.getDeviceById(deviceId);
        if (d != null) {
            result = d.getConfig();
        }
        return result;
    }

    /**
     * Passes the manager's USB id list through unchanged; unlike getAll, it reads no ids from
     * Device objects.
     */
    public Integer[] getDeviceIds() {
        return deviceManager.getUsbDeviceIds();
    }

    @RPCMethod("lastData")
    public Object getLastData(int deviceId) {
        Object result = null;
        Device d = deviceManager.getDeviceById(deviceId);
        if (d != null) {
            result = d.getLastData();
        }
        return result;
    }

    @RPCMethod("name")
    public String getName(int deviceId) {
        String name = null;
        Device d = deviceManager.getDeviceById(deviceId);
        if (d != null) {
            name = d.getName();
        }
        return name;
    }

    @RPCMethod("state")
    public String getState(int deviceId) {
        // An unknown id reports "Stopped", so from this value alone a caller cannot tell a missing
        // device from a stopped one.
        String state = "Stopped";
        Device d = deviceManager.getDeviceById(deviceId);
        if (d != null) {
            state =d.getState().getStateName();
        }
        return state;
    }

    @RPCMethod("type")
    public String getType(int deviceId) {
        String type = null;
        Device d = deviceManager.getDeviceById(deviceId);
        if (d != null) {
            type = d.getType();
        }
        return type;
    }

    /**
     * Each data event from the device becomes a callback carrying the data after a null second
     * argument. An unknown device id is ignored: nothing is stored and no callback ever fires.
     */
    public void registerDataListener(int callbackId, int deviceId) {
        Device d = deviceManager.getDeviceById(deviceId);
        if (d != null) {
            DeviceEventListener eventListener = (data) -> {
                objectModel.sendCallback(callbackId, null, data);
            };
            deviceEventListeners.put(callbackId, new Pair2<>(d, eventListener));
            d.addEventListener(eventListener);
        }
    }

    /**
     * Creates the device on a new thread so the RPC call returns at once, and the result arrives
     * by callback. For example, if createDevice returns null the callback is (callbackId, null,
     * null, "Device type not found"); on success the new device id is the third argument.
     */
    public void registerDevice(String name, String type, String startMode, boolean logErrors, JSONObject config, int callbackId) throws Exception {
        new Thread() {
            @Override
            public void run() {
                try {
                    Device device = deviceManager.createDevice(name, type, startMode, logErrors, config);
                    if (device == null) {
                        objectModel.sendCallback(callbackId, null, null, "Device type not found");
                    } else {
                        objectModel.sendCallback(callbackId, null, device.getId());
                    }
                } catch (Exception ex) {
                    // Any exception from creation is reported the same way, with its message in
                    // the fourth position; it never reaches the caller of registerDevice.
                    objectModel.sendCallback(callbackId, null, null, ex.getMessage());
                }
            }
        }.start();
    }

    /**
     * Error, ready and reset-stored-data listeners send a callback with no payload, so the client
     * learns only that the event happened. An unknown id is silently ignored.
     */
    public void registerErrorListener(int callbackId, int deviceId) {
        Device d = deviceManager.getDeviceById(deviceId);
        if (d != null) {
            ErrorListener errorListener = () -> {
                objectModel.sendCallback(callbackId, null);
            };
            errorListeners.put(callbackId, new Pair2<Device, ErrorListener>(d, errorListener));
            d.addErrorListener(errorListener);
        }
    }

    public void registerReadyListener(int callbackId, int deviceId) {
        Device d = deviceManager.getDeviceById(deviceId);
        if (d != null) {
            ReadyListener listener = () -> {
                objectModel.sendCallback(callbackId, null);
            };
            readyEventListenerMap.put(callbackId, new Pair2<Device, ReadyListener>(d, listener));
            d.addReadyListener(listener);
        }
    }

    /**
     * Listens on the manager rather than on one device, so it fires for each newly registered
     * device and sends that device's id, name and type.
     */
    public void registerRegisteredListener(int callbackId) {
        DeviceRegistrationListener eventListener = (Device device, String name, String type) -> {
            objectModel.sendCallback(callbackId, null, device.getId(), name, type);
        };
        registrationListenerMap.put(callbackId, eventListener);
        deviceManager.addRegistrationListener(eventListener);
    }

    public void registerResetStoredDeviceDataListener(int callbackId, int deviceId) {
        Device d = deviceManager.getDeviceById(deviceId);
        if (d != null) {
            ResetStoredDataListener resetStoredDataListener = () -> {
                objectModel.sendCallback(callbackId, null);
            };
            resetStoredDeviceDataListeners.put(callbackId, new Pair2<Device, ResetStoredDataListener>(d, resetStoredDataListener));
            d.addResetStoredDataListener(resetStoredDataListener);
        }
    }

    public void registerStateChangedListener(int callbackId, int deviceId) {
        Device d = deviceManager.getDeviceById(deviceId);
        if (d != null) {
            // Sends the new state's name, the same string form that getState returns.
            StateChangedListener stateChangedListener = (DeviceState legacyStateChange) -> {
                objectModel.sendCallback(callbackId, null, legacyStateChange.getStateName());
            };
            stateChangedListeners.put(callbackId, new Pair2<Device, StateChangedListener>(d, stateChangedListener));
            d.addStateChangedListener(stateChangedListener);
        }
    }

    /**
     * Counterpart of registerRegisteredListener for device removal, with the same id, name and
     * type payload.
     */
    public void registerUnregisteredListener(int callbackId) {
        DeviceRegistrationListener eventListener = (Device device, String name, String type) -> {
            objectModel.sendCallback(callbackId, null, device.getId(), name, type);
        };
        unregistrationListenerMap.put(callbackId, eventListener);
        deviceManager.addRemovalListener(eventListener);
    }

    /**
     * Delegates to the manager's stopAllDevices and touches no stored data itself.
     */
    public void resetStoredDeviceData() {
        deviceManager.stopAllDevices();
    }

    /**
     * Success sends only the null second argument, and failure adds the exception message as a
     * third argument (registerDevice puts its error fourth). If the id is unknown, no thread
     * starts and no callback is ever sent.
     */
    public void start(int deviceId, int callbackId) throws Exception {
        Device d = deviceManager.getDeviceById(deviceId);
        if (d != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        d.start();
                        objectModel.sendCallback(callbackId, null);
                    } catch(Exception ex) {
                        objectModel.sendCallback(callbackId, null, ex.getMessage());
                    }
                }
            }.start();
        }
    }

    /**
     * Same threading and callback convention as start, calling stop instead.
     */
    public void stop(int deviceId, int callbackId) throws Exception {
        Device d = deviceManager.getDeviceById(deviceId);
        if (d != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        d.stop();
                        objectModel.sendCallback(callbackId, null);
                    } catch(Exception ex) {
                        objectModel.sendCallback(callbackId, null, ex.getMessage());
                    }
                }
            }.start();
        }
    }

    /**
     * The map entry is removed first and detached second, so an unknown or already removed
     * callbackId does nothing; the other per-device unregister methods follow this pattern.
     */
    public void unregisterDataListener(int callbackId) {
        Pair2<Device, DeviceEventListener> listenerPair = deviceEventListeners.remove(callbackId);
        if (listenerPair != null) {
            listenerPair.first.removeEventListener(listenerPair.second);
        }
    }

    /**
     * Removes by name, while the other methods here identify devices by numeric id.
     */
    public void unregisterDevice(String name) {
        deviceManager.removeDevice(name);
    }

    public void unregisterErrorListener(int callbackId) {
        Pair2<Device, ErrorListener> listenerPair = errorListeners.remove(callbackId);
        if (listenerPair != null) {
            listenerPair.first.removeErrorListener(listenerPair.second);
        }
    }

    public void unregisterReadyListener(int callbackId) {
        Pair2<Device, ReadyListener> listenerPair = readyEventListenerMap.remove(callbackId);
        if (listenerPair != null) {
            listenerPair.first.removeReadyListener(listenerPair.second);
        }
    }

    public void unregisterRegisteredListener(int callbackId) {
        DeviceRegistrationListener eventListener = registrationListenerMap.remove(callbackId);
        deviceManager.removeRegistrationListener(eventListener);
    }

    public void unregisterResetStoredDeviceDataListener(int callbackId) {
        Pair2<Device, ResetStoredDataListener> listenerPair = resetStoredDeviceDataListeners.remove(callbackId);
        if (listenerPair != null) {
            listenerPair.first.removeResetStoredDataListener(listenerPair.second);
        }
    }

    public void unregisterStateChangedListener(int callbackId) {
        Pair2<Device, StateChangedListener> listenerPair = stateChangedListeners.remove(callbackId);
        if (listenerPair != null) {
            listenerPair.first.removeStateChangedListener(listenerPair.second);
        }
    }

    public void unregisterUnregisteredListener(int callbackId) {
        DeviceRegistrationListener eventListener = unregistrationListenerMap.remove(callbackId);
        deviceManager.removeRemovalListener(eventListener);
    }
}

/*
 * Bridges GeccoDevice objects to RPC calls in both directions. When a device asks for a method
 * call, the listener from registerMethodCallRequestListener stores the device's response handler
 * under a fresh id and sends the method and that id to the client. The client later answers
 * through methodCallResponse, which runs the stored handler. requestMethodCall goes the other way:
 * it asks the device to run a method and returns result and error as one JSON object by callback.
 * The remaining methods forward event and function lists, error, start, stop and event reports to
 * the device.
 */
package com.lanraria.objectmodel.devices;

import device.GeccoDevice;
import device.MethodCallRequestListener;
import device.MethodCallResponseHandler;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.devices.DeviceManager;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import functional.Pair2;

@RPCInterface("devices.gecco")
public class Gecco implements Disposable {

    ObjectModel objectModel;
    DeviceManager deviceManager;
    Map<Integer, Pair2<GeccoDevice, MethodCallRequestListener>> methodCallRequestListeners = new HashMap<>();
    /**
     * Response handlers waiting for the client's answer, keyed by the id sent in the request
     * callback; each is removed when it is answered.
     */
    Map<Integer, MethodCallResponseHandler> requestHandlers = new HashMap<>();

    @Inject
    public Gecco(ObjectModel objectModel, DeviceManager deviceManager) {
        this.objectModel = objectModel;
        this.deviceManager = deviceManager;
    }

    @Override
    public void dispose() {
        for (Pair2<GeccoDevice, MethodCallRequestListener> listenerPair: methodCallRequestListeners.values()) {
            listenerPair.first.removeMethodCallRequestListener(listenerPair.second);
        }
        methodCallRequestListeners.clear();

        // Pending handlers are dropped without being called, so a request still waiting at
        // disposal never gets its response.
        requestHandlers.clear();
    }

    @RPCMethod("events")
    public String[] getEvents(int deviceId) {
        // Each method here casts the lookup result to GeccoDevice, so the id must name an existing
        // device of that type; an unknown id gives null and fails on the next call.
        GeccoDevice d = (GeccoDevice)deviceManager.getDeviceById(deviceId);
        return d.getEvents();
    }

    @RPCMethod("functions")
    public String[] getFunctions(int deviceId) {
        GeccoDevice d = (GeccoDevice)deviceManager.getDeviceById(deviceId);
        return d.getFunctions();
    }

    public void methodCallResponse(int responseId, JSONObject response) {
        // Removing the handler means each responseId is answered at most once; an unknown or
        // repeated id is ignored. opt and optString do not throw when result or error is absent.
        MethodCallResponseHandler handler = requestHandlers.remove(responseId);
        if (handler != null) {
            handler.onResponse(response.opt("result"), response.optString("error"));
        }
    }

    public void registerMethodCallRequestListener(int callbackId, int deviceId) {
        GeccoDevice d = (GeccoDevice)deviceManager.getDeviceById(deviceId);
        // The handler is stored before the callback is sent, so a client that answers at once
        // still finds it.
        MethodCallRequestListener listener = (method, call) -> {
            int responseId = UniqueId.Next();
            requestHandlers.put(responseId, call);
            objectModel.sendCallback(callbackId, null, method, responseId);
        };
        d.addMethodCallRequestListener(listener);
        methodCallRequestListeners.put(callbackId, new Pair2<GeccoDevice, MethodCallRequestListener>(d, listener));
    }

    public void reportDeviceError(int deviceId, String description) {
        GeccoDevice d = (GeccoDevice)deviceManager.getDeviceById(deviceId);
        d.reportError(description);
    }

    public void reportDeviceStarted(int deviceId) {
        GeccoDevice d = (GeccoDevice)deviceManager.getDeviceById(deviceId);
        d.reportStarted();
    }

    public void reportDeviceStopped(int deviceId) {
        GeccoDevice d = (GeccoDevice)deviceManager.getDeviceById(deviceId);
        d.reportStopped();
    }

    public void reportEventFired(int deviceId, JSONObject eventAndArgs) {
        GeccoDevice d = (GeccoDevice)deviceManager.getDeviceById(deviceId);
        d.reportEventFired(eventAndArgs);
    }

    public void requestMethodCall(int deviceId, JSONObject method, int callbackId) {
        GeccoDevice d = (GeccoDevice)deviceManager.getDeviceById(deviceId);
        // putOpt leaves out any key whose value is null, so the client's JSON holds only the
        // fields the device set.
        d.requestMethodCall(method, (result, error) -> {
            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.putOpt("result", result);
                jsonResult.putOpt("error", error);
            } catch (JSONException jsonException) {
                // A JSONException, for example from a non-finite number, is rethrown unchecked,
                // and the callback is then not sent.
                throw new RuntimeException(jsonException);
            }
            objectModel.sendCallback(callbackId, null, jsonResult);
        });
    }

    @RPCMethod("events")
    public void setEvents(int deviceId, String[] eventNames) {
        GeccoDevice d = (GeccoDevice)deviceManager.getDeviceById(deviceId);
        d.setEvents(eventNames);
    }

    @RPCMethod("functions")
    public void setFunctions(int deviceId, String[] functionNames) {
        GeccoDevice d = (GeccoDevice)deviceManager.getDeviceById(deviceId);
        d.setFunctions(functionNames);
    }

    /**
     * Pending handlers from earlier requests stay in requestHandlers and can still be answered
     * after the listener is removed.
     */
    public void unregisterMethodCallRequestListener(int callbackId) {
        Pair2<GeccoDevice, MethodCallRequestListener> listenerPair = methodCallRequestListeners.remove(callbackId);
        if (listenerPair != null) {
            listenerPair.first.removeMethodCallRequestListener(listenerPair.second);
        }
    }
}

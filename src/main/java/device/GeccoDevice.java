package device;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device implemented by a page: the implementing page reports its state and events, and the
 * method calls others make on the device are handed to it.
 */
public class GeccoDevice extends Device {
    private final List<MethodCallRequestListener> methodCallRequestListeners = new CopyOnWriteArrayList<>();
    private volatile String[] events = new String[0];
    private volatile String[] functions = new String[0];

    public GeccoDevice(String name, JSONObject config) {
        super(name, "Gecco", config);
    }

    /**
     * The implementing page reports when it has started, so there is nothing to do here.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    public String[] getEvents() {
        return events;
    }

    public void setEvents(String[] events) {
        this.events = events;
    }

    public String[] getFunctions() {
        return functions;
    }

    public void setFunctions(String[] functions) {
        this.functions = functions;
    }

    public void addMethodCallRequestListener(MethodCallRequestListener listener) {
        methodCallRequestListeners.add(listener);
    }

    public void removeMethodCallRequestListener(MethodCallRequestListener listener) {
        methodCallRequestListeners.remove(listener);
    }

    public void reportStarted() {
        setState(DeviceState.STARTED);
    }

    public void reportStopped() {
        setState(DeviceState.STOPPED);
    }

    public void reportError(String description) {
        setState(DeviceState.ERROR);
    }

    public void reportEventFired(JSONObject eventAndArgs) {
        fireData(eventAndArgs);
    }

    /**
     * Hands the call to the implementing page; without one the call is answered with an error.
     */
    public void requestMethodCall(JSONObject method, MethodCallResponseHandler handler) {
        if (methodCallRequestListeners.isEmpty()) {
            handler.onResponse(null, "The device " + getName() + " has no implementation.");
            return;
        }
        methodCallRequestListeners.get(0).onMethodCallRequest(method, handler);
    }
}

package device;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A device registered with the DeviceManager: its state, its last data and the listeners of both.
 */
public abstract class Device {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final int id = nextId.getAndIncrement();
    private final String name;
    private final String type;
    private final JSONObject config;
    private volatile DeviceState state = DeviceState.STOPPED;
    private volatile Object lastData;

    private final List<DeviceEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<ReadyListener> readyListeners = new CopyOnWriteArrayList<>();
    private final List<ResetStoredDataListener> resetStoredDataListeners = new CopyOnWriteArrayList<>();
    private final List<StateChangedListener> stateChangedListeners = new CopyOnWriteArrayList<>();

    protected Device(String name, String type, JSONObject config) {
        this.name = name;
        this.type = type;
        this.config = config;
    }

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    /**
     * Stops the device, ignoring errors, and drops its stored data.
     */
    public void release() {
        try {
            stop();
        } catch (Exception ignored) {
        }
        lastData = null;
        for (ResetStoredDataListener listener : resetStoredDataListeners) {
            listener.onResetStoredData();
        }
    }

    protected void setState(DeviceState newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (StateChangedListener listener : stateChangedListeners) {
            listener.onStateChanged(newState);
        }
        if (newState == DeviceState.STARTED) {
            for (ReadyListener listener : readyListeners) {
                listener.onReady();
            }
        } else if (newState == DeviceState.ERROR) {
            for (ErrorListener listener : errorListeners) {
                listener.onError();
            }
        }
    }

    protected void fireData(Object data) {
        lastData = data;
        for (DeviceEventListener listener : eventListeners) {
            listener.onData(data);
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object getConfig() {
        return config;
    }

    public Object getLastData() {
        return lastData;
    }

    public DeviceState getState() {
        return state;
    }

    public void addEventListener(DeviceEventListener listener) {
        eventListeners.add(listener);
    }

    public void removeEventListener(DeviceEventListener listener) {
        eventListeners.remove(listener);
    }

    public void addErrorListener(ErrorListener listener) {
        errorListeners.add(listener);
    }

    public void removeErrorListener(ErrorListener listener) {
        errorListeners.remove(listener);
    }

    public void addReadyListener(ReadyListener listener) {
        readyListeners.add(listener);
    }

    public void removeReadyListener(ReadyListener listener) {
        readyListeners.remove(listener);
    }

    public void addResetStoredDataListener(ResetStoredDataListener listener) {
        resetStoredDataListeners.add(listener);
    }

    public void removeResetStoredDataListener(ResetStoredDataListener listener) {
        resetStoredDataListeners.remove(listener);
    }

    public void addStateChangedListener(StateChangedListener listener) {
        stateChangedListeners.add(listener);
    }

    public void removeStateChangedListener(StateChangedListener listener) {
        stateChangedListeners.remove(listener);
    }
}

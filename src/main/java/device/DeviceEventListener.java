package device;

public interface DeviceEventListener {
    void onData(Object data);
}

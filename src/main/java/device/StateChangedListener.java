package device;

public interface StateChangedListener {
    void onStateChanged(DeviceState state);
}

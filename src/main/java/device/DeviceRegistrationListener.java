package device;

/**
 * Hears of a device being registered or unregistered with the DeviceManager.
 */
public interface DeviceRegistrationListener {
    void onDeviceChanged(Device device, String name, String type);
}

package device;

import android.view.KeyEvent;

import org.json.JSONObject;

/**
 * A device that types, like a barcode scanner in keyboard mode: while started, it takes the key
 * events and reports each line as data.
 */
public class EmulatedKeyboardDevice extends Device {
    private final StringBuilder line = new StringBuilder();

    public EmulatedKeyboardDevice(String name, JSONObject config) {
        super(name, "EmulatedKeyboard", config);
    }

    @Override
    public void start() {
        setState(DeviceState.STARTED);
    }

    @Override
    public void stop() {
        setState(DeviceState.STOPPED);
    }

    /**
     * Returns true when the event was taken by the device.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        if (getState() != DeviceState.STARTED) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                String data = line.toString();
                line.setLength(0);
                fireData(data);
            } else if (event.getUnicodeChar() != 0) {
                line.append((char) event.getUnicodeChar());
            }
        }
        return true;
    }
}

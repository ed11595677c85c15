// A stand-in for the adb library's exception: the daemon refused the pairing code.
package adb;

import java.io.IOException;

public class PairingRejectedException extends IOException {
    public PairingRejectedException(String message) {
        super(message);
    }
}

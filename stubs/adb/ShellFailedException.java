// A stand-in for the adb library's exception: a shell command on the device failed.
package adb;

public class ShellFailedException extends Exception {
    public ShellFailedException(String message) {
        super(message);
    }
}

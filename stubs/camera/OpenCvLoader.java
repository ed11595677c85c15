package camera;

/**
 * Loads OpenCV's native library for the OpenCV face detector.
 */
public final class OpenCvLoader {
    private OpenCvLoader() {
    }

    /**
     * False when the library is not present on this device.
     */
    public static boolean load() {
        try {
            System.loadLibrary("opencv_java4");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}

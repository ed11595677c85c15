// A stand-in for OpenCV's loader: the stand-in detector (facedetection.opencv.FaceDetectionCamera)
// needs no native library, so it reports it loaded.
package camera;

public final class OpenCvLoader {
    private OpenCvLoader() {
    }

    public static boolean load() {
        return true;
    }
}

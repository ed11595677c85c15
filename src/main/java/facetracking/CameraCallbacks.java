package facetracking;

import android.hardware.Camera;

/**
 * The source of the opened camera that the face views draw from.
 */
public interface CameraCallbacks {
    Camera getCamera();

    int getCameraId();
}

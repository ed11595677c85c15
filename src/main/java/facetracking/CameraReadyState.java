package facetracking;

import android.view.View;

/**
 * A face detector on an open camera, shown through its view.
 */
public interface CameraReadyState {
    boolean isFaceDetectionSupported();

    void addListener(FaceListener listener);

    View getView();

    void start();

    void stop();
}

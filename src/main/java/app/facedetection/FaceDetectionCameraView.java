/*
 * Assembles the camera view: a FrameLayout with a CameraPreview and, on top of it, a FaceOverlay,
 * both reading the same CameraCallbacks source. Callers get the container from getView and
 * register face listeners, which are forwarded to the overlay. start sizes the views, makes the
 * overlay the camera's face detection listener and attaches both children. stop halts detection
 * and detaches them. Call stop before calling start again, because start adds the same child views
 * and an Android view can have only one parent.
 */
package app.facedetection;

import facetracking.CameraCallbacks;
import facetracking.CameraReadyState;
import facetracking.FaceListener;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FaceDetectionCameraView implements CameraReadyState {

    private static String LOG_TAG = "FaceDetectionAndroid";

    private FrameLayout container;
    private CameraPreview preview;
    private FaceOverlay overlay;

    private CameraCallbacks cameraSource;
    /**
     * Decides both the view size in start and whether the overlay redraws on each detection, since
     * the same flag reaches FaceOverlay as redrawOnDetect.
     */
    private boolean detectionEnabled;

    public FaceDetectionCameraView(Context context, boolean detectionEnabled, CameraCallbacks cameraSource) {
        this.container = new FrameLayout(context);

        this.preview = new CameraPreview(context, cameraSource);
        this.overlay = new FaceOverlay(context, detectionEnabled);

        this.cameraSource = cameraSource;
        this.detectionEnabled = detectionEnabled;
    }

    /**
     * Yields 0 when there is no source or no camera, so isFaceDetectionSupported reports false
     * instead of failing.
     */
    private int getMaxFaceCount() {
        int maxFaces = 0;
        if (this.cameraSource != null && this.cameraSource.getCamera() != null) {
            maxFaces = this.cameraSource.getCamera().getParameters().getMaxNumDetectedFaces();
        }
        return maxFaces;
    }

    @Override
    public boolean isFaceDetectionSupported() {
        return getMaxFaceCount() > 0;
    }

    @Override
    public void addListener(FaceListener callback) {
        this.overlay.addListener(callback);
    }

    @Override
    public View getView() {
        return this.container;
    }

    @Override
    public void start() {
        if (this.cameraSource.getCamera() != null) {
            Camera.Size size = this.cameraSource.getCamera().getParameters().getPreviewSize();
            // All three views take the preview size in pixels, for example 640x480, so the
            // overlay's mapped rectangles line up with the image beneath them.
            if (this.detectionEnabled) {
                this.container.setLayoutParams(new ViewGroup.LayoutParams(size.width, size.height));
                this.overlay.setLayoutParams(new ViewGroup.LayoutParams(size.width, size.height));
                this.preview.setLayoutParams(new ViewGroup.LayoutParams(size.width, size.height));
                this.overlay.setPreviewWidth(size.width);
                this.overlay.setPreviewHeight(size.height);
            } else {
                // Here the views shrink to one pixel but stay attached. The overlay still gets the
                // full preview size, so listeners receive face centers in full preview pixels, for
                // example up to 640x480.
                this.container.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
                this.overlay.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
                this.preview.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
                this.overlay.setPreviewWidth(size.width);
                this.overlay.setPreviewHeight(size.height);
            }
            // From here on, the overlay receives every face detection result from the camera.
            this.cameraSource.getCamera().setFaceDetectionListener(this.overlay);
            // In a FrameLayout, later children draw above earlier ones, so adding the preview
            // before the overlay puts the rectangles on top of the camera image.
            this.container.addView(this.preview);
            this.container.addView(this.overlay);
        } else {
            // With no camera, no views are attached and no listener is registered.
            Log.e(LOG_TAG, "Try to restart your device to get a valid connection to the camera.getCamera()");
        }
    }

    @Override
    public void stop() {
        // If stopFaceDetection throws a RuntimeException, the catch skips removeAllViews as well.
        // Removing the views detaches the preview, whose surfaceDestroyed then stops the camera
        // preview.
        try {
            if(this.cameraSource.getCamera() != null)
                this.cameraSource.getCamera().stopFaceDetection();
            if(this.container != null) {
                this.container.removeAllViews();
            }
        } catch (RuntimeException e) {
        }
    }

}

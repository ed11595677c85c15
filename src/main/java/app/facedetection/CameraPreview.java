/*
 * Hosts the camera preview on this view's surface. The constructor registers the view for its own
 * surface events. When the surface exists and the camera source has a camera, it sets the preview
 * display, starts the preview, and starts face detection if the camera reports room for at least
 * one face. When the surface goes away, it unregisters itself, clears the preview callback and
 * stops the preview.
 */
package app.facedetection;

import facetracking.CameraCallbacks;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;

    private CameraCallbacks cameraSource;

    public CameraPreview(Context context, CameraCallbacks cameraSource) {
        super(context);

        holder = getHolder();
        // Registering here lets the surface lifecycle, not the caller, decide when surfaceCreated
        // and surfaceDestroyed run.
        holder.addCallback(this);
        this.cameraSource = cameraSource;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without a surface or a camera this returns silently, and nothing in this class tries
        // again later.
        if (this.holder.getSurface() == null || cameraSource.getCamera() == null) {
            return;
        }

        try {
            // The display must be set before startPreview, and Android requires a running preview
            // before startFaceDetection, so these three calls must stay in this order.
            cameraSource.getCamera().setPreviewDisplay(this.holder);
            cameraSource.getCamera().startPreview();
            int maxFacesDetected = cameraSource.getCamera().getParameters().getMaxNumDetectedFaces();

            // A value of 0 means the hardware cannot detect faces, so the preview keeps running
            // without detection.
            if (maxFacesDetected > 0) {
                cameraSource.getCamera().startFaceDetection();
                Log.i("FaceDetectionAndroidCameraView", "MaxNumDetectedFaces: " + maxFacesDetected + " -> FaceDetection started");
            } else {
                Log.e("FaceDetectionAndroidCameraView", "MaxNumDetectedFaces: " + maxFacesDetected + " -> FaceDetection is not supported");
            }
        } catch (Exception e) {
            // Any camera failure is only logged, leaving the view without a preview.
            Log.e("FaceDetectionAndroidCameraView", "Error starting camera preview or facedetection: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // Unregistering first means this view gets no further surface events once its surface
            // is gone.
            getHolder().removeCallback(this);
            cameraSource.getCamera().setPreviewCallback(null);
            cameraSource.getCamera().stopPreview();
        } catch (Exception e) {
        }
    }


}

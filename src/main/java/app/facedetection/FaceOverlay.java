/*
 * Receives the camera's face detection results and turns each face rectangle from camera
 * coordinates into preview pixels. It passes these boxes to a FaceTracker and reports each tracked
 * face's id and center to every registered FaceListener. When a face the tracker holds is no
 * longer tracked, listeners also receive onFacesCleared. The tracker is created on the first
 * detection using the preview size set beforehand, and it draws red outlines of the tracker's
 * faces when redrawing is enabled.
 */
package app.facedetection;

import facetracking.DetectedFace;
import facetracking.FaceListener;
import facetracking.FaceTracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Vector;

import geometry.BoundingBox;
import geometry.FrameSize;

class FaceOverlay extends SurfaceView implements Camera.FaceDetectionListener {

    private FaceTracker tracker;
    private ArrayList<FaceListener> listeners;
    /**
     * A 2-pixel red outline with no fill, used for the face rectangles.
     */
    Paint paint;
    /**
     * These stay 0 until the setters run, and with 0 every mapped box collapses to width and
     * height 0. FaceDetectionCameraView.start sets them before registering this view as the
     * camera's listener.
     */
    private int previewWidth = 0, previewHeight = 0;
    private boolean redrawOnDetect = false;


    public FaceOverlay(Context context, boolean redrawOnDetect) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        this.redrawOnDetect = redrawOnDetect;

        // SurfaceView skips onDraw by default, so clearing this flag is what lets the rectangles
        // appear.
        setWillNotDraw(false);

        listeners = new ArrayList<FaceListener>();
    }

    /**
     * Every listener gets every tracked face: two listeners and three faces give six onFaceUpdated
     * calls. finishFrame then runs once per frame, even when there are no listeners.
     */
    private void notifyListenersFaces(Vector<DetectedFace> trackedFaces) {
        for (FaceListener listener : this.listeners) {
            for (DetectedFace trackedFace : trackedFaces) {
                listener.onFaceUpdated(trackedFace.getId(), trackedFace.getCenterX(), trackedFace.getCenterY());
            }
        }
        tracker.finishFrame();
    }

    private void notifyListenersCleared() {
        for (FaceListener listener : this.listeners) {
            listener.onFacesCleared();
        }
    }

    /**
     * Stops at the first untracked face, so listeners get at most one onFacesCleared per frame.
     * Before the first detection the tracker is null and this reports false.
     */
    private boolean checkUntrackedFaces() {
        if(tracker != null) {
            for (DetectedFace face : tracker.getFaces()) {
                if (!face.isTracked()) {
                    this.notifyListenersCleared();
                    return true;
                }
            }
        }
        return false;
    }

    public void addListener(FaceListener callback) {
        this.listeners.add(callback);
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(tracker != null) {
            // The boxes are already in preview pixels, so they are drawn as they are.
            for (DetectedFace face : tracker.getFaces()) {
                BoundingBox box = face.getBounds();
                canvas.drawRect(box.x, box.y, box.x + box.width, box.y + box.height, paint);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // The frame size is fixed when the tracker is created, so later preview size changes never
        // reach an existing tracker.
        if(tracker == null) tracker = new FaceTracker(new FrameSize(previewWidth, previewHeight));
        Vector<DetectedFace> detectedFaces = new Vector<DetectedFace>();
        for (Camera.Face face : faces) {
            // map camera coordinates (-1000..1000) to preview pixels, mirrored horizontally
            int left = (-face.rect.right + 1000) * this.previewWidth / 2000;
            // Example with width 640 and a camera rectangle from -200 to 600: left = 400*640/2000
            // = 128 and right = 1200*640/2000 = 384. Multiplying before dividing means the integer
            // result is truncated only once.
            int right = (-face.rect.left + 1000) * this.previewWidth / 2000;
            // Vertically there is no mirroring: a top of 200 with height 480 gives 1200*480/2000 =
            // 288.
            int top = (face.rect.top + 1000) * this.previewHeight / 2000;
            int bottom = (face.rect.bottom + 1000) * this.previewHeight / 2000;

            detectedFaces.add(new DetectedFace(new BoundingBox(left, top, right - left, bottom - top)));
        }

        // The tracker decides which faces come back and which ids they carry, and only those are
        // reported.
        Vector<DetectedFace> trackedFaces = this.tracker.update(detectedFaces);

        // notify listeners
        notifyListenersFaces(trackedFaces);

        // Only redraws when detection was enabled for the view.
        if(this.redrawOnDetect)
            invalidate();

        // clear removed facetracking
        this.checkUntrackedFaces();
    }
}

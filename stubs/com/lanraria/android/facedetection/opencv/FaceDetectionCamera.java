// A stand-in for the app's OpenCV face detector, whose native cascade detector is not available:
// it finds a face in the camera's preview frames as a patch of skin-tone chroma (YCrCb), at most
// fpsLimit frames a second, counting it when its side is at least relativeFaceSize of the frame
// height (android.media.FaceDetector and YuvImage are native and find nothing on Robolectric). A
// face seen for faceMinTime ms is reported at each frame; once none is seen for faceTimeout ms its
// statistics are reported.
package com.lanraria.android.facedetection.opencv;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.View;

import facetracking.CameraCallbacks;
import facetracking.CameraReadyState;
import facetracking.FaceListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FaceDetectionCamera implements CameraReadyState {
    private final View view;
    private final CameraCallbacks source;
    private final List<FaceListener> listeners = new CopyOnWriteArrayList<>();
    private final long faceTimeout;
    private final long faceMinTime;
    private final long frameInterval;
    private final float relativeFaceSize;
    private long lastFrame;
    private long firstSeen;
    private long lastSeen;
    private long faceId;

    public FaceDetectionCamera(Context context, CameraCallbacks source, long faceTimeout, long faceMinTime,
                               boolean trackingEnabled, int fpsLimit, float relativeFaceSize) {
        this.view = new View(context);
        this.source = source;
        this.faceTimeout = faceTimeout;
        this.faceMinTime = faceMinTime;
        this.frameInterval = 1000L / Math.max(1, fpsLimit);
        this.relativeFaceSize = relativeFaceSize;
    }

    @Override
    public boolean isFaceDetectionSupported() {
        return source.getCamera() != null;
    }

    @Override
    public void addListener(FaceListener listener) {
        listeners.add(listener);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void start() {
        Camera camera = source.getCamera();
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            return;
        }
        camera.setPreviewCallback(this::onFrame);
        camera.startPreview();
    }

    @Override
    public void stop() {
        Camera camera = source.getCamera();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    private void onFrame(byte[] frame, Camera camera) {
        long now = SystemClock.uptimeMillis();
        if (now - lastFrame < frameInterval) {
            return;
        }
        lastFrame = now;
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (countFaces(frame, size.width & ~1, size.height) > 0) {
            if (firstSeen == 0) {
                firstSeen = now;
                faceId++;
            }
            lastSeen = now;
            if (now - firstSeen >= faceMinTime) {
                listeners.forEach(FaceListener::notifyFaceDisappeared);
            }
        } else if (firstSeen != 0 && now - lastSeen >= faceTimeout) {
            long upTime = firstSeen;
            long viewTime = lastSeen - firstSeen;
            firstSeen = 0;
            listeners.forEach(listener -> listener.notifyFaceStatistics(faceId, upTime, viewTime));
        }
    }

    private int countFaces(byte[] nv21, int width, int height) {
        int skin = 0;
        for (int i = width * height; i + 1 < nv21.length; i += 2) {
            int cr = nv21[i] & 0xff, cb = nv21[i + 1] & 0xff;
            if (cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127) {
                skin++;
            }
        }
        // each chroma sample covers 2x2 pixels
        return Math.sqrt(skin * 4) >= relativeFaceSize * height ? 1 : 0;
    }
}

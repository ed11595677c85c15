package com.lanraria.android.facedetection;

import org.opencv.core.Mat;

import org.opencv.core.MatOfRect;

/**
 * Wraps a native detector whose handle, created once in the constructor, is passed to every native
 * call.
 */
public class DetectionBasedTracker {
    private long nativeObject = 0;

    private static native long nativeCreateObject(String path, int minFaceSize);

    private static native void nativeDetect(long nativeObj, long inputImage, long faces);

    private static native void nativeSetFaceSize(long nativeObj, int size);

    static {
        System.loadLibrary("facedetection-lib");
    }

    public DetectionBasedTracker(String path, int minObservableSize) {
        this.nativeObject = nativeCreateObject(path, minObservableSize);
    }

    /**
     * Passes the Mat native addresses, so both objects must stay alive for the duration of the
     * call.
     */
    public void detect(Mat imageGray, MatOfRect result) {
        nativeDetect(this.nativeObject, imageGray.getNativeObjAddr(), result.getNativeObjAddr());
    }

    public void setFaceSize(int faceSize) {
        nativeSetFaceSize(this.nativeObject, faceSize);
    }
}

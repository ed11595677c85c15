package com.lanraria.android.facedetection;

import camera.OpenCvLoader;

import facetracking.CameraCallbacks;
import facetracking.CameraReadyState;
import facetracking.FaceListener;

import app.facedetection.FaceDetectionCameraView;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Receives camera access and face events from the detector, draws the preview as an overlay
 * window, and reports to the client through clientMessenger.
 */
public class CameraService extends Service implements CameraCallbacks, FaceListener {
    private static final String TAG = "CameraService";
    private static boolean openCvLoaded;
    /**
     * The overlay window type is picked once by SDK level, with 26 as the split, and is shared by
     * the preview and the button windows.
     */
    public static int overlayWindowType = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    private Messenger clientMessenger;
    private View previewView;
    private Button removeViewButton;
    private WindowManager windowManager;
    WindowManager.LayoutParams previewParams;
    WindowManager.LayoutParams buttonParams;
    private int previewWidth;
    private int previewHeight;
    private int cameraId;

    private boolean paintOnGui = false;
    private boolean useOpenCv = false;
    private int fpsLimit = 15;
    private float relativeFaceSize = 0.15f;
    private int maxWidth = 1024;
    private int maxHeight = 768;

    /**
     * Volatile because initCamera sets and clears it on a worker thread, while openCamera reads
     * it on the caller's thread.
     */
    private volatile boolean cameraOpening;
    private final long faceTimeout = 0;
    private final long faceMinTime = 0;
    private final boolean trackingEnabled = false;
    private Camera camera;
    private CameraReadyState detector;
    private final MessageHandler handler = new MessageHandler(this);

    static boolean isOpenCvLoadedStatic() {
        return openCvLoaded;
    }

    static {
        // Runs once per process when the class loads. A failure is only logged, so native Android
        // detection still works and only the OpenCV path is cut off.
        openCvLoaded = OpenCvLoader.load();
        if (!openCvLoaded) {
            Log.e(TAG, "opencv coult not loaded correctly");
        }
    }

    /**
     * This handler is created during service construction, so it runs on the service's main
     * thread. Window changes are made here rather than on the camera thread. The weak reference
     * lets the service be collected while messages or the client's Messenger still point at this
     * handler; anything arriving after that is dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<CameraService> cameraRef;

        public MessageHandler(CameraService cameraService) {
            cameraRef = new WeakReference<>(cameraService);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraService service = cameraRef.get();

            if (service == null) {
                return;
            }

            // Message 1 (re)starts detection. Old views and the old detector are removed first,
            // because the same view cannot be added twice.
            if (msg.what == 1) {
                try {
                    Log.i(TAG, "start face detection");
                    if (service.windowManager != null) {
                        if (service.removeViewButton != null) {
                            // Removal fails when the view is not attached, so errors are ignored
                            // here. previewView is only cleared when removal succeeds.
                            try {
                                service.windowManager.removeView(service.removeViewButton);
                            } catch (Exception ignore) {
                            }
                        }
                        if (service.previewView != null) {
                            try {
                                service.windowManager.removeView(service.previewView);
                                service.previewView = null;
                            } catch (Exception ignore) {
                            }
                        }
                    }
                    if (service.detector != null) {
                        service.detector.stop();
                        service.detector = null;
                    }
                    // The native detector is tried first. If it is unsupported, useOpenCv stays
                    // true, so later restarts go straight to OpenCV.
                    if (!service.useOpenCv) {
                        service.detector = new FaceDetectionCameraView(service, service.paintOnGui, service);
                        if (!service.detector.isFaceDetectionSupported()) {
                            service.detector.stop();
                            service.detector = null;
                            service.useOpenCv = true;
                        } else {
                            Log.i(TAG, "using native android face detection");
                        }
                    }
                    if (service.useOpenCv) {
                        if (CameraService.isOpenCvLoadedStatic()) {
                            service.detector = new com.lanraria.android.facedetection.opencv.FaceDetectionCamera(
                                    service, service, service.faceTimeout, service.faceMinTime, service.trackingEnabled, service.fpsLimit, service.relativeFaceSize);
                            Log.i(TAG, "using opencv face detection");
                        } else {
                            Log.e(TAG, "OpenCVLoader static init failed.");
                        }
                    }
                    if (service.detector != null) {
                        service.detector.start();
                        service.previewView = service.detector.getView();
                        if(!service.paintOnGui) {
                            // Keep the preview attached but tiny and off-screen
                            service.previewParams.width = 1;
                            service.previewParams.height = 1;
                            service.previewParams.x = -10000;
                            service.previewParams.y = -10000;
                            service.windowManager.addView(service.previewView, service.previewParams);
                        } else {
                            // The window is square, sized by the longer side, e.g. a 640x480
                            // preview gives 640x640.
                            service.previewParams.width = Math.max(service.previewHeight, service.previewWidth);
                            service.previewParams.height = Math.max(service.previewHeight, service.previewWidth);
                            service.previewParams.x = 0;
                            service.previewParams.y = 0;
                            service.previewParams.gravity = Gravity.CENTER;
                            service.windowManager.addView(service.previewView, service.previewParams);
                            service.windowManager.addView(service.removeViewButton, service.buttonParams);
                        }
                        service.detector.addListener(service);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error while starting face detection: " + e.getMessage());
                }
            } else if (msg.what == 2) {
                try {
                    Log.i(TAG, "stop face detection");
                    if (service.windowManager != null) {
                        if (service.removeViewButton != null) {
                            try {
                                service.windowManager.removeView(service.removeViewButton);
                            } catch (Exception ignore) {
                            }
                        }
                        if (service.previewView != null) {
                            try {
                                service.windowManager.removeView(service.previewView);
                                service.previewView = null;
                            } catch (Exception ignore) {
                            }
                        }
                    }
                    if (service.detector != null) {
                        service.detector.stop();
                        service.detector = null;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error while stopping face detection: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Turning painting off and restarting replaces the visible preview and button with the 1x1
     * off-screen preview.
     */
    private void onRemoveViewClicked(View caller) {
        this.paintOnGui = false;
        handler.sendEmptyMessage(1);
    }

    /**
     * Runs on a worker thread from openCamera. If no front camera exists, cameraId stays at its
     * previous value, 0 by default.
     */
    private void initCamera(int numberOfCameras) {
        synchronized (this) {
            if (camera != null) {
                Log.i(TAG, "Camera was already opened.");
                return;
            }
            this.cameraOpening = true;
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            for (int i = 0; i < numberOfCameras; i++) {
                android.hardware.Camera.getCameraInfo(i, info);
                if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }

            try {
                Log.i(TAG, "try to open camera..");
                // Throws a RuntimeException when the camera cannot be opened, for example when it
                // is in use. The catch below reports code 40 to the client and leaves camera null.
                camera = android.hardware.Camera.open(cameraId);
                Log.i(TAG, "..camera opened");
                android.hardware.Camera.Parameters p = camera.getParameters();
                List<android.hardware.Camera.Size> previewSizeList = p.getSupportedPreviewSizes();
                previewWidth = 0;
                previewHeight = 0;
                if (previewSizeList != null) {
                    // Keeps the last size within maxWidth x maxHeight that is at least as large in
                    // both dimensions as the current pick. If 800x600 comes before 1024x576, the
                    // 800x600 size stays. If nothing fits, the pick stays 0x0.
                    for (android.hardware.Camera.Size previewSize : previewSizeList) {
                        if (previewSize.width <= maxWidth && previewSize.height <= maxHeight) {
                            if (previewSize.width >= previewWidth && previewSize.height >= previewHeight) {
                                previewWidth = previewSize.width;
                                previewHeight = previewSize.height;
                            }
                        }
                    }
                }
                Log.i(TAG, "previewSize:" + previewWidth + "x" + previewHeight);
                p.setPreviewSize(previewWidth, previewHeight);
                camera.setParameters(p);
                // The window layout uses the size the camera reports after setParameters, not the
                // requested one.
                previewWidth = camera.getParameters().getPreviewSize().width;
                previewHeight = camera.getParameters().getPreviewSize().height;
                // The preview window neither takes focus nor receives touches, so input passes to
                // what lies beneath it.
                previewParams = new WindowManager.LayoutParams(
                        previewWidth,
                        previewHeight,
                        overlayWindowType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
                // This window is touchable so the button can be clicked.
                buttonParams = new WindowManager.LayoutParams(
                        150,
                        50,
                        overlayWindowType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                buttonParams.gravity = Gravity.BOTTOM;

                removeViewButton = new Button(this);
                removeViewButton.setText("Remove View");
                removeViewButton.setOnClickListener(view -> onRemoveViewClicked(view));
            } catch (RuntimeException e) {
                Log.e(TAG, e.getMessage() + " Try to restart your device to get a valid connection to the camera");
                Message msg = Message.obtain();
                msg.what = 40;
                try {
                    if (clientMessenger != null) {
                        clientMessenger.send(msg);
                    }
                } catch (RemoteException ee) {
                    Log.e(TAG, "error sending message: CamOpenFailed: " + ee.getMessage());
                }
                if (camera != null) {
                    camera.release();
                }
                camera = null;
                return;
            } finally {
                // Clears the flag on both the success path and the failure return.
                cameraOpening = false;
            }
            // Detection only starts after a successful open and is handed to the handler thread.
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    @Override
    public android.hardware.Camera getCamera() {
        return camera;
    }

    @Override
    public void notifyFaceDisappeared() {
        Message msg = Message.obtain();
        msg.what = 50;
        try {
            if (clientMessenger != null) {
                clientMessenger.send(msg);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "error sending message: notifyFaceDisappeared: " + e.getMessage());
        }
    }

    @Override
    public void notifyFaceStatistics(long id, long upTime, long viewTime) {
        // Code 60 carries the id, upTime and viewTime longs in the message data.
        Message msg = Message.obtain();
        msg.what = 60;
        Bundle b = new Bundle(3);
        b.putLong("id", id);
        b.putLong("upTime", upTime);
        b.putLong("viewTime", viewTime);
        msg.setData(b);
        try {
            if (clientMessenger != null) {
                clientMessenger.send(msg);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "error sending message: notifyFaceDisappeared: " + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, createNotificationChannelId());
        } else {
            builder = new Notification.Builder(this);
        }
        // The service enters the foreground with notification id 1. On API 26 and above the
        // builder needs a channel id.
        startForeground(1, builder
                .setOngoing(true)
                .setAutoCancel(false)
                .setSmallIcon(android.R.drawable.presence_online)
                .setContentTitle("Camera")
                .setContentText("Camera in use..")
                .build());
        super.onCreate();
        fpsLimit = 15;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // Only queued. It runs after this method returns on the same thread, so the camera is
        // released before the detector stops and the views are removed.
        handler.sendEmptyMessage(2);
        releaseCamera();
        try {
            Message msg = Message.obtain();
            msg.what = 20;
            try {
                if (clientMessenger != null) {
                    clientMessenger.send(msg);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "error sending to messenger:" + e.getMessage());
            }
        } catch (Exception ee3) {
            Log.e(TAG, "error while destroying CameraService: " + ee3.getMessage());
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand(): startID:" + startId);
        // A null intent, or one without extras, leaves all settings and the client unchanged. A
        // missing key keeps the previous value. An extra of the wrong type throws
        // ClassCastException.
        if (windowManager == null) {
            windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        }
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Messenger messenger = (Messenger) extras.get("com.lanraria.android.facedetection.CAMERA_MESSENGER");
                if (messenger != null) {
                    clientMessenger = messenger;
                }

                Boolean paintOnGui = (Boolean) extras.get("com.lanraria.android.facedetection.PAINT_ON_GUI");
                if (paintOnGui != null) {
                    this.paintOnGui = paintOnGui;
                }

                Boolean useOpenCV = (Boolean) extras.get("com.lanraria.android.facedetection.USE_OPENCVD");
                if (useOpenCV != null) {
                    this.useOpenCv = useOpenCV;
                }

                Integer fpsLimit = (Integer) extras.get("com.lanraria.android.facedetection.FPS_LIMIT");
                if (fpsLimit != null) {
                    this.fpsLimit = fpsLimit;
                }

                // Size limits only apply on the next camera open. Flags and the fps and face size
                // values apply on the next message 1.
                Integer maxWidth = (Integer) extras.get("com.lanraria.android.facedetection.MAX_WIDTH");
                if (maxWidth != null) {
                    this.maxWidth = maxWidth;
                }

                Integer maxHeight = (Integer) extras.get("com.lanraria.android.facedetection.MAX_HEIGHT");
                if (maxHeight != null) {
                    this.maxHeight = maxHeight;
                }

                Float relativeFaceSize = (Float) extras.get("com.lanraria.android.facedetection.RELATIVE_FACE_SIZE");
                if (relativeFaceSize != null) {
                    this.relativeFaceSize = relativeFaceSize;
                }

                // The client receives a Messenger for this handler with code 10 before an open
                // attempt, or with code 30 when the camera is already open. It uses that Messenger
                // to send messages 1 and 2.
                if (camera == null) {
                    try {
                        if (clientMessenger != null) {
                            Message msg = Message.obtain();
                            msg.what = 10;
                            msg.obj = new Messenger(this.handler);
                            clientMessenger.send(msg);
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "error sending to messenger:" + e.getMessage());
                    }
                    openCamera();
                } else {
                    try {
                        if (clientMessenger != null) {
                            Message msg = Message.obtain();
                            msg.what = 30;
                            msg.obj = new Messenger(this.handler);
                            clientMessenger.send(msg);
                        }
                    } catch (RemoteException e2) {
                        Log.e(TAG, "error sending to messenger:" + e2.getMessage());
                    }
                }
            }
        }
        // If the process is killed, the last intent is redelivered, so the client and settings are
        // restored.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public String createNotificationChannelId() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return "";
        }
        // An existing channel with this id is reused, so repeated calls create only one channel.
        String channelId = "lanraria-camera";
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel != null) {
            return channel.getId();
        }

        channel = new NotificationChannel(channelId, "LanraRia", NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
        return channel.getId();
    }

    /**
     * Does nothing if a camera is held, none exists, or an open is in progress. Otherwise the
     * blocking open runs on a new thread.
     */
    public void openCamera() {
        Log.i(TAG, "openCamera()");

        int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
        if (camera != null) {
            Log.i(TAG, "Camera was already opened.");
            return;
        }
        if (numberOfCameras == 0) {
            Log.i(TAG, "Camera does not exist.");
            return;
        }
        if (cameraOpening) {
            Log.i(TAG, "Camera is already in an open process.");
            return;
        }
        new Thread(() -> initCamera(numberOfCameras)).start();
    }

    public void releaseCamera() {
        Log.i(TAG, "releaseCamera()");

        try {
            if (camera != null) {
                // The preview callback is cleared before release so no further frames reach it.
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
                Log.i(TAG, "Camera released");
            } else {
                Log.i(TAG, "Camera tried to release: was null");
            }
        } catch (Exception e) {
            Log.e(TAG, "error releasing camera.");
        }
    }
}

/*
 * Starts a face-detection camera service while at least one UserActivityListener is registered and
 * relays the service's face-detected messages to those listeners as user activity. The first
 * register call schedules startService every 10 seconds and registers screen on/off receivers. The
 * last unregister, or dispose, removes the receivers and stops the service. The service replies
 * through a Messenger to CameraMessageHandler, which stores the service's own Messenger in
 * cameraMessenger so the screen receivers can send it suspend and resume codes. The listeners list
 * is shared with the handler and is also the lock for every change to it.
 */
package app.facedetection2;

import activitytracker.ActivityDeactivator;
import activitytracker.UserActivityListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.inject.Inject;
import com.lanraria.android.facedetection.CameraService;
import com.lanraria.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import validation.ArgumentChecks;

public class CameraServiceController implements ActivityDeactivator {
    private final Log logger;
    private final ScheduledExecutorService executor;
    private final Intent serviceIntent;
    private final Context context;
    /**
     * The first add and the last removal decide when the service, the polling and the receivers
     * start and stop.
     */
    private final List<UserActivityListener> listeners = new ArrayList<>();
    private final BroadcastReceiver screenOnReceiver;
    private final BroadcastReceiver screenOffReceiver;
    /**
     * Stays null until the service replies with code 10 or 30 carrying a Messenger. While it is
     * null, both screen receivers do nothing, not even touch the polling.
     */
    private Messenger cameraMessenger;
    /**
     * Null means no schedule is active, so repeated startPolling calls never stack a second
     * fixed-rate task.
     */
    private ScheduledFuture pollingTask;

    @Inject
    public CameraServiceController(Context context, ScheduledExecutorService executor, Log srLogger)
    {
        ArgumentChecks.checkNotNull(srLogger, "srLogger");
        this.logger = srLogger;
        this.executor = executor;
        this.context = context;

        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(cameraMessenger != null) {

                    Message msg = Message.obtain();

                    // suspend the camera service
                    msg.what = 2;
                    try {
                        cameraMessenger.send(msg);
                    } catch (RemoteException e) {
                        android.util.Log.e("FaceDetection", "error sending message to CameraService: " + e.getMessage());
                    }

                    // Cancelling the schedule stops the periodic startService calls until the next
                    // screen-on broadcast.
                    stopPolling();
                }
            }
        };

        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(cameraMessenger != null) {
                    Message msg = Message.obtain();

                    // resume the camera service
                    msg.what = 1;
                    try {
                        cameraMessenger.send(msg);
                    } catch (RemoteException e) {
                        android.util.Log.e("FaceDetection", "error sending message to CameraService: " + e.getMessage());
                    }

                    // Because the schedule's initial delay is zero, startService is called again
                    // right away on screen-on.
                    startPolling();
                }
            }
        };

        // The handler gets the same list instance, so it sees every register and unregister. The
        // no-argument Handler constructor binds to the calling thread's Looper, so the controller
        // must be built on a thread that has one.
        CameraMessageHandler messageHandler = new CameraMessageHandler(this, listeners, srLogger);

        Messenger messenger = new Messenger(messageHandler);
        serviceIntent = new Intent(context, CameraService.class);
        // The service answers through this Messenger, and its replies land in
        // CameraMessageHandler.handleMessage.
        serviceIntent.putExtra("com.lanraria.android.facedetection.CAMERA_MESSENGER", messenger);
        serviceIntent.putExtra("com.lanraria.android.facedetection.PAINT_ON_GUI", false);
        serviceIntent.putExtra("com.lanraria.android.facedetection.USE_OPENCVD", true);
        serviceIntent.putExtra("com.lanraria.android.facedetection.FPS_LIMIT", 6);
        serviceIntent.putExtra("com.lanraria.android.facedetection.MAX_WIDTH", 480);
        serviceIntent.putExtra("com.lanraria.android.facedetection.MAX_HEIGHT", 320);
        serviceIntent.putExtra("com.lanraria.android.facedetection.RELATIVE_FACE_SIZE", 0.15f);
    }

    private void startCameraService() {
        context.startService(serviceIntent);
    }

    private void setCameraMessenger(Messenger messenger)
    {
        cameraMessenger = messenger;
    }

    // (re)starts the camera service every 10 seconds
    private void startPolling() {

        if(pollingTask == null) {
            // With delay 0 and period 10 seconds, startCameraService runs at 0 s, 10 s, 20 s and
            // so on, on the executor's thread.
            pollingTask = executor.scheduleAtFixedRate(this::startCameraService, 0, 10, TimeUnit.SECONDS);
        }
    }

    private void stopPolling() {

        if(pollingTask != null) {
            // Passing false lets a startService call that is already running finish instead of
            // interrupting it.
            pollingTask.cancel(false);

            pollingTask = null;
        }
    }

    private void stopCameraService()
    {
        stopPolling();

        // stopService returns true only if a matching service was running.
        if(context.stopService(serviceIntent)) {
            android.util.Log.i("FaceDetection", "service stopped");
        } else {
            android.util.Log.i("FaceDetection", "service was tried to stop but was not running");
        }
    }

    @Override
    public void dispose() {

        synchronized(listeners) {
            // Receivers are registered only while the list is non-empty, and unregisterReceiver
            // throws for a receiver that is not registered, so this check makes a second dispose a
            // no-op.
            if (!listeners.isEmpty()) {
                listeners.clear();

                context.unregisterReceiver(screenOffReceiver);
                context.unregisterReceiver(screenOnReceiver);

                stopCameraService();
            }
        }
    }

    @Override
    public void unregister(UserActivityListener handler) {
        synchronized(listeners) {
            // remove returns false for a handler that is not in the list, so an unknown handler
            // changes nothing. Teardown happens only when this removal empties the list.
            if (listeners.remove(handler) && listeners.isEmpty()) {
                context.unregisterReceiver(screenOffReceiver);
                context.unregisterReceiver(screenOnReceiver);

                stopCameraService();
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void register(UserActivityListener handler) {

        synchronized(listeners) {

            // ArrayList.add always returns true, so duplicates are stored. For example,
            // registering A twice leaves the size at 2, and A must be unregistered twice before
            // the service stops.
            if (listeners.add(handler) && listeners.size() == 1) {

                startPolling();

                context.registerReceiver(screenOnReceiver,new IntentFilter(Intent.ACTION_SCREEN_ON));
                context.registerReceiver(screenOffReceiver,new IntentFilter(Intent.ACTION_SCREEN_OFF));
            }
        }
    }

    static class CameraMessageHandler extends Handler {

        private final CameraServiceController owner;

        private final List<UserActivityListener> listeners;
        private final Log logger;

        CameraMessageHandler(CameraServiceController owner, List<UserActivityListener> listeners, Log srLogger) {
            ArgumentChecks.checkNotNull(srLogger, "srLogger");
            this.logger = srLogger;
            this.owner = owner;
            this.listeners = listeners;
        }

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what) {

                // service started
                case 10: {

                    // A reply without a Messenger keeps the previously stored one.
                    if (msg.obj != null) {
                        owner.setCameraMessenger((Messenger) msg.obj);
                    }

                    android.util.Log.i("FaceDetection", "Service started msg");
                }
                break;
                // service stopped
                case 20: {

                    android.util.Log.i("FaceDetection", "Service stopped msg");
                }
                break;
                // service was already started
                case 30: {

                    if (msg.obj != null) {
                        owner.setCameraMessenger((Messenger) msg.obj);
                    }

                    android.util.Log.i("FaceDetection", "Service was already started msg");
                }
                break;
                // camera could not be opened
                case 40: {
                    android.util.Log.i("FaceDetection", "CamOpenFailed msg");
                }
                break;
                // a face was detected: report user activity
                case 50: {

                    synchronized(listeners) {
                        // Iterating over a copy lets a listener call register or unregister during
                        // its callback without a ConcurrentModificationException. The lock is
                        // reentrant, so that call does not block.
                        for (UserActivityListener listener : new ArrayList<>(listeners)) {

                            listener.handleUserActivity();
                        }
                    }
                }
                break;
                // a face disappeared
                case 60: {

                    // Each value is read as a Long. A missing key yields null and takes the else
                    // branch.
                    Bundle bundle = new Bundle(msg.getData());

                    Long id = (Long) bundle.get("id");
                    Long upTime = (Long) bundle.get("upTime");
                    Long viewTime = (Long) bundle.get("viewTime");

                    if(id != null && upTime != null && viewTime != null) {

                        logger.info("LanraRia", 0x3f7, "Face Disappeared: Id:" + id + " UpTime:" + upTime + " ViewTime:" + viewTime);
                    } else {

                        android.util.Log.i("FaceDetection", "FaceDisappeared msg without data..");
                    }
                }
                break;

                default:
                    // Any other code is only logged, including codes 1 and 2, which this class
                    // itself sends to the service.
                    android.util.Log.i("FaceDetection", "messagecode: " + msg.what);
            }
        }
    }
}

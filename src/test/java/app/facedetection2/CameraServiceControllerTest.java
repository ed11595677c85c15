package app.facedetection2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import activitytracker.UserActivityListener;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanraria.android.facedetection.CameraService;
import com.lanraria.events.AsyncEventLogger;
import com.lanraria.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CameraServiceControllerTest {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private CameraServiceController controller;
    private ServiceController<CameraService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (controller != null) {
            controller.dispose();
        }
        executor.shutdownNow();
    }

    @Test
    public void startsTheCameraServiceWhoseFacesCountAsUserActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        controller = new CameraServiceController(app, executor, new Log(new AsyncEventLogger()));
        AtomicInteger activity = new AtomicInteger();
        controller.register(new UserActivityListener() {
            @Override
            public void handleUserActivity(Object... params) {
                activity.incrementAndGet();
            }

            @Override
            public void handleUserIdle(Object... params) {
            }
        });
        // the app's own services (the power manager's, started with the app) may come first
        Intent started = null;
        for (int i = 0; i < 100 && (started == null || !CameraService.class.getName().equals(started.getComponent().getClassName())); i++) {
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        assertEquals(CameraService.class.getName(), started.getComponent().getClassName());

        service = Robolectric.buildService(CameraService.class, started).create().startCommand(0, 1);
        service.get().onFaceUpdated(1, 120, 80);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.get());
    }
}

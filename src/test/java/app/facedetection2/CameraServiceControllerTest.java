package app.facedetection2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activitytracker.ActivityTracker2;
import activitytracker.DeactivatorRegistry;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.inject.Injector;
import com.lanraria.android.facedetection.CameraService;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class CameraServiceControllerTest {
    private Injector injector;
    private ServiceController<CameraService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (injector != null) {
            injector.getInstance(DeactivatorRegistry.class).dispose();
        }
    }

    @Test
    public void aFaceBeforeTheCameraMakesTheIdleTrackerActive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        injector = RoboGuice.getInjector(app);
        injector.getInstance(DeactivatorRegistry.class).registerDefaults();
        ActivityTracker2 tracker = injector.getInstance(ActivityTracker2.class);
        tracker.setEnabledActivitySources(Set.of("face-detection"));
        Intent started = null;
        for (int i = 0; i < 100 && (started == null || !started.getComponent().getClassName().equals(CameraService.class.getName())); i++) {
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedService();
        }
        service = Robolectric.buildService(CameraService.class, started).create().startCommand(0, 1);
        Camera camera = null;
        for (int i = 0; i < 100 && (camera == null || !shadowOf(camera).isPreviewing()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            camera = service.get().getCamera();
        }
        assertTrue(tracker.isIdle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // a 320x240 NV21 frame, grey but for an 80x80 patch of skin tone (Cr 150, Cb 100)
        byte[] frame = new byte[320 * 240 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 40; y < 80; y++) {
            for (int x = 60; x < 100; x++) {
                frame[320 * 240 + y * 320 + 2 * x] = (byte) 150;
                frame[320 * 240 + y * 320 + 2 * x + 1] = (byte) 100;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.isActive());
    }
}

package com.lanraria.fenbevio.autoregistration;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Injector;
import com.lanraria.fenbevio.Registration;
import com.lanraria.stubs.ManagementServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.fenbevio.util.StorageLocations;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class AutoRegistrationTest {

    private final ManagementServer server = new ManagementServer(3600).addUser("admin", "secret", 7);

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void aConfigFileInFilesRegistersTheDeviceAndIsDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.start();
        File config = new File(StorageLocations.getFilesDir(context, null), "autoregistration.config");
        Files.write(config.toPath(), ("{\"serverName\":\"" + server.getHost() + "\",\"port\":" + server.getPort()
                + ",\"validateServerCertificate\":false,\"displayName\":\"Kiosk 2\","
                + "\"userForRegistration\":{\"name\":\"admin\",\"password\":\"secret\"}}").getBytes(StandardCharsets.UTF_8));
        Injector injector = RoboGuice.getInjector(context);
        Registration registration = injector.getInstance(Registration.class);

        injector.getInstance(AutoRegistration.class);

        for (int i = 0; i < 600 && config.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(!config.exists() && server.isRegistered(registration.getConnectionInfo().guid));
        assertTrue(injector.getInstance(SharedPreferences.class).getBoolean("hasPerfomedEscGesture", false));
    }
}

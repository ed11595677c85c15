package com.lanraria.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lanraria.configuration.data.EmergencyMode;
import com.lanraria.configuration.data.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationsTest {

    /** Writes the app's settings file, as the settings editor or the server leaves it. */
    public static void writeSettings(Context context, String json) throws Exception {
        File folder = new File(context.getFilesDir(), "configurations");
        folder.mkdirs();
        Files.write(new File(folder, "__lanraRiaSettings.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The settings as the app's listeners get them. */
    public static Settings loadSettings(Configurations configurations) throws Exception {
        CompletableFuture<Settings> loaded = new CompletableFuture<>();
        configurations.getSettings(new Configurations.ConfigurationListener() {
            public void onError(Exception e) {
                loaded.completeExceptionally(e);
            }

            public void onLoaded(Settings settings) {
                loaded.complete(settings);
            }
        });
        return loaded.get(10, TimeUnit.SECONDS);
    }

    private Settings load(String settingsFile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (settingsFile != null) {
            writeSettings(app, settingsFile);
        }
        Configurations configurations = RoboGuice.getOrCreateBaseApplicationInjector(app).getInstance(Configurations.class);
        configurations.cancelLoad();
        return loadSettings(configurations);
    }

    @Test
    public void settingsLoadFromDefaultsAndFromSettingsFile() throws Exception {
        Settings defaults = load(null);
        assertEquals(EmergencyMode.NONE, defaults.getDebug().getEmergencyMode());
        assertTrue(defaults.getSystem().getSetupWifi());
        assertEquals(2000, defaults.getSystem().getWatchDog().getPingInterval());

        Settings changed = load("{\"data\":{\"rows\":[{\"fields\":[\"system.setupWifi\",false]},"
                + "{\"fields\":[\"system.watchDog.pingInterval\",500]}]}}");
        assertEquals(EmergencyMode.NONE, changed.getDebug().getEmergencyMode());
        assertFalse(changed.getSystem().getSetupWifi());
        assertEquals(500, changed.getSystem().getWatchDog().getPingInterval());
    }

    @Test
    public void brokenSettingsFileFallsBackToEmergencySettings() throws Exception {
        Settings settings = load("{\"data\":[]}");
        assertEquals(EmergencyMode.UNABLE_TO_LOAD_CONFIG, settings.getDebug().getEmergencyMode());
        assertTrue(settings.getSystem().getSetupWifi());
    }
}

package autoconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.lanraria.quickstart.LicenseDialog;

import app.fenbevio.util.StorageLocations;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class AutoconfigLoaderTest {

    /** The app's external files live in a temporary folder; the volume is the file system holding it. */
    private static final Path TEMP = Paths.get(Files.isDirectory(Paths.get("/dev/shm")) ? "/dev/shm" : System.getProperty("java.io.tmpdir"));
    private Path folder;
    private Path candidate;

    @After
    public void removeFolder() throws Exception {
        for (Path path : new Path[] {folder, candidate}) {
            if (path != null) {
                try (Stream<Path> paths = Files.walk(path)) {
                    paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
    }

    @Test
    public void autoconfigFileOnVolumeWritesRegistrationAndWifi() throws Exception {
        Path autoconfig = autoconfigFolder();
        byte[] registration = "{\"server\":\"fenbevio.example\"}".getBytes(StandardCharsets.UTF_8);
        Files.write(autoconfig.resolve("registration.json"), registration);
        Files.write(autoconfig.resolve("lanraria-autoconfig.json"), ("{"
                + "\"wifi\":{\"networks\":[{\"ssid\":\"Office\",\"security\":\"wpa\",\"password\":\"c2VjcmV0cGFzcw==\"}]},"
                + "\"fenbevio\":\"registration.json\","
                + "\"dialogs\":{\"acceptLicense\":true}}").getBytes(StandardCharsets.UTF_8));

        Application app = RuntimeEnvironment.getApplication();
        RoboGuice.getOrCreateBaseApplicationInjector(app).getInstance(AutoconfigLoader.class).importFromStorage();

        File copied = new File(StorageLocations.getFilesDir(app, null), "autoregistration.config");
        assertArrayEquals(registration, Files.readAllBytes(copied.toPath()));
        boolean added = false;
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration network : wifiManager.getConfiguredNetworks()) {
            added |= network.SSID.equals("\"Office\"") && network.preSharedKey.equals("\"secretpass\"");
        }
        assertTrue(added);
        assertFalse(LicenseDialog.isLicenseRequired(app));
    }

    /** An autoconfig file that cannot be used is skipped (or its network dropped), and the start goes on. */
    @Test
    public void emptyFileAndUndecodableWifiPasswordAreSkipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AutoconfigLoader loader = RoboGuice.getOrCreateBaseApplicationInjector(app).getInstance(AutoconfigLoader.class);
        Path file = autoconfigFolder().resolve("lanraria-autoconfig.json");
        Files.write(file, new byte[0]);
        loader.importFromStorage();

        Files.write(file, "{\"wifi\":{\"networks\":[{\"ssid\":\"Bad\",\"security\":\"wpa\",\"password\":\"a\"}]}}"
                .getBytes(StandardCharsets.UTF_8));
        loader.importFromStorage();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration network : wifiManager.getConfiguredNetworks()) {
            assertFalse(network.SSID.equals("\"Bad\""));
        }
    }

    private Path autoconfigFolder() throws Exception {
        folder = Files.createTempDirectory(TEMP, "volume");
        ShadowEnvironment.setExternalStoragePublicDirectory(folder);
        Path root = folder;
        while (root.getParent() != null && root.getParent().toFile().getTotalSpace() == folder.toFile().getTotalSpace()) {
            root = root.getParent();
        }
        candidate = Files.createTempDirectory(root, "stick");
        return Files.createDirectories(candidate.resolve("LanraRia Autoconfig"));
    }
}

package com.lanraria.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanraria.configuration.ConfigurationsTest;
import com.lanraria.stubs.ManagementServer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {

    private static final String SET_CLOCK = "date -u -D MMDDhhmm[[CC]YY][.ss] ";
    private final ManagementServer server = new ManagementServer(3600);

    @After
    public void tearDown() throws Exception {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        server.stop();
    }

    /** Puts the stand-in's self-signed certificate in the platform trust store, as a device trusts its server's. */
    private void trustServer(File storeFile) throws Exception {
        SSLContext anyCertificate = SSLContext.getInstance("TLS");
        anyCertificate.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        try (SSLSocket socket = (SSLSocket) anyCertificate.getSocketFactory().createSocket(server.getHost(), server.getPort())) {
            store.setCertificateEntry("server", socket.getSession().getPeerCertificates()[0]);
        }
        try (FileOutputStream out = new FileOutputStream(storeFile)) {
            store.store(out, "trust".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", storeFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
    }

    @Test
    public void theClockIsSetFromTheServerBeforeQueuedTasksRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.start();
        server.pointAppAt(app);
        app.getSharedPreferences("FenbeVio", 0).edit().putString("guid", "machine-1").commit();
        ConfigurationsTest.writeSettings(app, "{\"data\":{\"rows\":[{\"fields\":[\"system.syncTime\",true]}]}}");
        app.onCreate(); // the app starts with these settings
        trustServer(new File(app.getCacheDir(), "trust.p12"));

        CompletableFuture<Void> synced = new CompletableFuture<>();
        RoboGuice.getInjector(app).getInstance(TimeSync.class).whenSynced(() -> synced.complete(null));
        synced.get(60, TimeUnit.SECONDS);

        // an earlier test's app may still set its last sync time meanwhile: one command carries the server's time
        boolean setFromServer = false;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String command = started.getStringExtra("com.lanraria.android.ShellService.EXTRA_COMMAND_LINE");
            if (command != null && command.startsWith(SET_CLOCK)) {
                long serverTime = DateTimeFormat.forPattern("MMddHHmmyyyy.ss").withZoneUTC().parseMillis(command.substring(SET_CLOCK.length()));
                setFromServer |= Math.abs(System.currentTimeMillis() - serverTime) < 60_000;
            }
        }
        assertTrue(setFromServer);
    }
}

package com.lanraria.online.shared.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.sync.ServerClient;
import app.sync.StoreHolder;

import com.lanraria.stubs.ManagementServer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import updater.data.DownloadInfo;
import updater.data.StagingProductInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdaterServiceTest {
    private final ManagementServer server = new ManagementServer(60);
    private final byte[] apk = "recovery apk".getBytes(StandardCharsets.UTF_8);
    private ServiceController<UpdaterService> controller;
    private UpdaterService service;
    private ServerClient client;
    private StoreHolder stores;

    @Before
    public void setUp() throws Exception {
        server.start();
        server.addProduct("Recovery", "1.0.1", "com.lanraria.online.recovery", apk);
        String[] machine = server.addMachine("kiosk");
        controller = Robolectric.buildService(UpdaterService.class).create();
        service = controller.get();
        client = new ServerClient(false, server.getHost(), server.getPort(), machine[0], Base64.getDecoder().decode(machine[1]));
        stores = new StoreHolder(service.getFilesDir());
        call("syncProducts", client, stores.getProductStore(), stores.getStatusUpdateStore());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void syncsTheServersProductsAndDownloadsOne() throws Exception {
        StagingProductInfo product = new StoreHolder(service.getFilesDir()).getProductStore().load("Recovery");
        assertEquals("1.0.1", product.getTargetVersion());
        assertEquals("UpdateAdded", server.productStates().get(0).get("type").getAsString());

        call("downloadFile", product, product.getDownloads().get(0), client, stores.getStatusUpdateStore());

        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
    }

    @Test
    public void refusesADownloadWhoseChecksumDiffers() throws Exception {
        StagingProductInfo product = stores.getProductStore().load("Recovery");
        server.damageProductFile("Recovery", "damaged apk!".getBytes(StandardCharsets.UTF_8));

        InvocationTargetException failure = assertThrows(InvocationTargetException.class,
                () -> call("downloadFile", product, product.getDownloads().get(0), client, stores.getStatusUpdateStore()));

        assertTrue(failure.getCause().getMessage().startsWith("Checksum of downloaded update 'Recovery'"));
        assertTrue(downloaded().exists());
        assertFalse(product.isDownloaded());
    }

    private File downloaded() {
        return new File(service.getExternalFilesDir("Updater"), "Recovery/Recovery.apk");
    }

    private void call(String name, Object... args) throws Exception {
        for (Method method : UpdaterService.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(service, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}

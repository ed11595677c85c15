package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.CookieManager;

import com.google.inject.Injector;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.ConfigurationsTest;
import com.lanraria.configuration.data.Settings;

import com.lanraria.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;

import app.fenbevio.util.StorageLocations;
import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.ShadowAssetFolders.class, AndroidHost.ShadowGeolocationPermissions.class, AndroidHost.ShadowWebViewDatabase.class})
public class PrivateDataManagerTest {

    @Test
    public void logoutClearsCookiesAndDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Injector injector = RoboGuice.getInjector(app);
        Settings settings = ConfigurationsTest.loadSettings(injector.getInstance(Configurations.class));
        settings.getLogout().setDeleteCookies(true);
        settings.getLogout().setDeleteWebStorage(true);
        settings.getLogout().setDeleteOtherData(true);
        settings.getSecurity().setPermanentCookieUrls(Collections.singletonList("https://keep.example/"));
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://shop.example/", "cart=3");
        cookies.setCookie("https://keep.example/", "login=kiosk");
        File download = new File(StorageLocations.getFilesDir(app, "Downloads"), "ticket.pdf");
        download.getParentFile().mkdirs();
        assertTrue(download.createNewFile());

        PrivateDataCleaner cleaner = injector.getInstance(PrivateDataCleaner.class);
        cleaner.applySettings(settings);
        cleaner.reset();

        assertNull(cookies.getCookie("https://shop.example/"));
        assertEquals("login=kiosk", cookies.getCookie("https://keep.example/"));
        assertFalse(download.exists());
        assertTrue(download.getParentFile().exists());
        assertTrue(cleaner.isReady());
    }
}

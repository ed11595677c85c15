package com.lanraria.objectmodel.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.lanraria.objectmodel.Page;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {

    @Test
    public void downloadReportsProgressAndCompletion() throws Exception {
        Page page = new Page();
        File target = new File(page.app.getCacheDir(), "report.txt");
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("quarterly numbers"));
            server.start();
            String url = server.url("/report.txt").toString();

            long id = ((Number) page.call("network.fileDownload.download", url, target.getPath(), "", 9)).longValue();

            // Android's download manager does the transfer.
            DownloadManager dm = (DownloadManager) page.app.getSystemService(Context.DOWNLOAD_SERVICE);
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
            request.setStatus(DownloadManager.STATUS_RUNNING);
            request.setTotalSize(17);
            request.setBytesSoFar(0);
            assertEquals(DownloadManager.STATUS_RUNNING, page.call("network.fileDownload.getDownloadStatus", url));
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            request.setBytesSoFar(17);
            assertEquals(100, page.call("network.fileDownload.getProgress", id));
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            page.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

            JSONArray done = page.awaitCallback(9);
            assertEquals(DownloadManager.STATUS_SUCCESSFUL, done.getInt(3));
            assertEquals("quarterly numbers", new String(Files.readAllBytes(target.toPath())));
        }
    }
}

package com.lanraria.fenbevio.filesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.lanraria.configuration.Configurations;
import com.lanraria.events.AsyncEventLogger;
import com.lanraria.fenbevio.blackboard.BlackboardManager;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.webdav.TeamFolderServer;
import com.lanraria.fenbevio.webdav.WebDavHelper;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.util.Log;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import sysinfo.EnvironmentConfig;

@RunWith(RobolectricTestRunner.class)
public class FileSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The check sum as the server sends it: the upper-case hex text of the MD5, as bytes. */
    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data))
            hex.append(String.format("%02X", b));
        return Arrays.toString(hex.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void syncTaskFilesAreDownloadedCheckedAndCopiedToTheDestination() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File team = tmp.newFolder("team");
        byte[] a = "first file".getBytes(StandardCharsets.UTF_8);
        byte[] b = "second file in a folder".getBytes(StandardCharsets.UTF_8);
        new File(team, "docs").mkdirs();
        Files.write(new File(team, "a.txt").toPath(), a);
        Files.write(new File(team, "docs/b.txt").toPath(), b);
        TeamFolderServer server = new TeamFolderServer(team, "guid-1:Guid", "peer");
        try {
            BlackboardManager blackboard = new BlackboardManager(context);
            blackboard.Set("Local.TeamAppRoot", server.getUrl());
            File syncRoot = tmp.newFolder("sync");
            blackboard.Set("CtS.ContentManagement.SyncRootFolder", syncRoot.getPath());
            // The device's free space: 1 GiB on the sync root's file system.
            ShadowStatFs.registerStats(syncRoot, 262144, 262144, 262144);
            File destination = new File(tmp.getRoot(), "dest");
            SyncTask task = new Gson().fromJson("{\"destinationDir\":\"" + destination.getPath() + "\",\"state\":0,"
                    + "\"torrentInfoHash64\":\"hash1\",\"torrentTask\":{\"downloadDir\":\"$(SyncRootFolder)/news\",\"isRunning\":true,"
                    + "\"overwrite\":true,\"sync\":true,\"infoHash64\":\"hash1\",\"torrent\":{\"name\":\"news\",\"files\":["
                    + "{\"path\":\"a.txt\",\"length\":" + a.length + ",\"mD5\":" + md5(a) + ",\"startPieceIndex\":0,\"endPieceIndex\":0},"
                    + "{\"path\":\"docs/b.txt\",\"length\":" + b.length + ",\"mD5\":" + md5(b) + ",\"startPieceIndex\":1,\"endPieceIndex\":1}]}}}",
                    SyncTask.class);
            task.MinSyncTimeUtc = DateTime.now().minusMinutes(1);
            blackboard.Set("StC.ContentManagement.FolderSync.news", task);

            Configurations configurations = new Configurations(null, null, null, null, null) {
                @Override
                public void getSettings(ConfigurationListener callback) {
                    callback.onLoaded(null);
                }
            };
            WebDavHelper helper = new WebDavHelper(context, blackboard, configurations, "guid-1", false);
            blackboard.Set("CtS.TorrentManager.PeerId", "peer");
            EventBus eventBus = new EventBus();
            CompletableFuture<SyncTaskCompletedEvent> completed = new CompletableFuture<>();
            eventBus.register(new Object() {
                @Subscribe
                public void onCompleted(SyncTaskCompletedEvent event) {
                    completed.complete(event);
                }
            });

            FileSyncComponent component = new FileSyncComponent(LoggerFactory.RemoteClient, blackboard,
                    new ScheduledThreadPoolExecutor(2), helper,
                    new Environment(new EnvironmentConfig(), null, null, context, null), eventBus, new Log(new AsyncEventLogger()));
            completed.get(60, TimeUnit.SECONDS);
            component.close();

            assertEquals("first file", new String(Files.readAllBytes(new File(destination, "a.txt").toPath()), StandardCharsets.UTF_8));
            assertEquals("second file in a folder", new String(Files.readAllBytes(new File(destination, "docs/b.txt").toPath()), StandardCharsets.UTF_8));
            assertTrue(server.requests.contains("GET /a.txt"));
        } finally {
            server.stop();
        }
    }
}

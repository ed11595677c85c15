package com.lanraria.objectmodel.fenbeVio;

import static org.junit.Assert.assertEquals;

import com.google.common.eventbus.EventBus;
import com.lanraria.fenbevio.filesync.SyncTask;
import com.lanraria.fenbevio.filesync.SyncTaskCompletedEvent;
import com.lanraria.objectmodel.Page;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSyncTest {

    @Test
    public void completedSyncReachesThePage() throws Exception {
        Page page = new Page();
        page.call("fenbeVio.fileSync.registerSyncCompletedListener", 4);
        SyncTask task = new SyncTask();
        task.DestinationDir = "/sdcard/LanraRia/Content/Lobby";

        page.injector.getInstance(EventBus.class).post(new SyncTaskCompletedEvent("Lobby", task));

        JSONArray completed = page.awaitCallback(4);
        assertEquals("Lobby", completed.getString(0));
        assertEquals("/sdcard/LanraRia/Content/Lobby", completed.getString(1));
    }
}

package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanraria.fenbevio.blackboard.BlackboardManager;
import com.lanraria.fenbevio.filesync.SyncStage;
import com.lanraria.fenbevio.filesync.SyncTaskState;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiteCasterTest {

    @Test
    public void showsTheBroadcastItReadsFromTheBlackboard() throws Exception {
        BlackboardManager blackboard = new BlackboardManager(RuntimeEnvironment.getApplication());
        DateTime now = DateTime.now();
        blackboard.Set("CtS.ContentManagement.FolderSync.SiteCaster_Lobby_Main_17", state(SyncStage.Synchronized, now.minusHours(1)));
        blackboard.Set("CtS.ContentManagement.FolderSync.SiteCaster_News_3", state(SyncStage.Downloading, now));
        blackboard.Set("StC.SiteCaster.Broadcast.Status", "{\"Id\":\"4\",\"Content\":\"false\"}");

        SiteCaster siteCaster = new SiteCaster(blackboard);
        assertEquals("Lobby_Main", siteCaster.findLatestBroadcast());
        assertEquals("News", siteCaster.findLatestPossibleBroadcast());
        assertTrue(siteCaster.isBroadcastPlaybackForcefullyStopped());
    }

    @Test
    public void aReadKeepsTheServersCommandAsTheLocalCopy() throws Exception {
        BlackboardManager blackboard = new BlackboardManager(RuntimeEnvironment.getApplication());
        blackboard.Set("StC.SiteCaster.Broadcast.Status", "{\"Id\":\"4\",\"Content\":\"false\"}");

        new SiteCaster(blackboard).isBroadcastPlaybackForcefullyStopped();
        assertEquals("{\"Id\":\"4\",\"Content\":\"false\"}", blackboard.GetNValue("Local.SiteCaster.Broadcast.Status"));
    }

    private static SyncTaskState state(SyncStage stage, DateTime changed) {
        SyncTaskState state = new SyncTaskState("hash", changed, SyncStage.Downloading, changed);
        state.Stage = stage;
        return state;
    }
}

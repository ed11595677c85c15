package com.lanraria.fenbevio.blackboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlackboardManagerTest {

    private BlackboardManager manager;
    private final List<String> changes = new ArrayList<>();

    @Before
    public void setUp() {
        manager = new BlackboardManager(RuntimeEnvironment.getApplication());
        manager.AddChangeHandler("CtS.", EnumSet.allOf(BlackboardChangeType.class),
                (sender, type, key, oldItem, newItem) -> changes.add(type + " " + key + " " + oldItem + " " + newItem));
    }

    @Test
    public void setsReadsAndRemovesValuesAndTellsHandlers() throws Exception {
        manager.Set("CtS.GeoLocation", "here");
        manager.Set("StC.Server.Version", 7);
        assertFalse(manager.CmpNSetValue("CtS.GeoLocation", "here"));
        assertTrue(manager.CmpNSetValue("CtS.GeoLocation", "there"));
        assertEquals("there", manager.GetNValue("CtS.GeoLocation"));
        assertEquals(7, (int) manager.<Integer>GetNValue("StC.Server.Version"));

        manager.Remove("CtS.GeoLocation");
        assertNull(manager.GetNValue("CtS.GeoLocation"));
        assertEquals(List.of("AddOrModify CtS.GeoLocation null here", "AddOrModify CtS.GeoLocation here there",
                "Remove CtS.GeoLocation there null"), changes);
    }

    @Test
    public void expiredValuesAreNotReadAndAreReportedWhenRemoved() throws Exception {
        try (BlackboardInterface board = manager.Get("CtS.ContentManagement.")) {
            board.Set("Active", true, Duration.millis(1));
            board.Set("SyncRootFolder", "/sync", Duration.standardDays(1));
            Thread.sleep(20);
            assertNull(board.GetN("Active"));
            assertEquals(List.of("SyncRootFolder"), new ArrayList<>(board.Keys()));
            board.RemoveExpired();
        }
        assertEquals("Expired CtS.ContentManagement.Active true null", changes.get(changes.size() - 1));
    }

    @Test
    public void valuesSurviveARestartOfTheStore() throws Exception {
        DateTime expiration = DateTime.now().plusDays(2);
        manager.CmpNSetItem("CtS.ContentManagement.Active", true, expiration, Duration.standardDays(1));
        manager.Flush();

        BlackboardManager restarted = new BlackboardManager(RuntimeEnvironment.getApplication());
        try (BlackboardInterface board = restarted.Get("CtS.ContentManagement.")) {
            Expirable item = board.GetN("Active");
            assertEquals(true, item.Value);
            assertEquals(expiration.getMillis(), item.ExpirationTime.getMillis());
        }
    }

    @Test
    public void trackedBlackboardReadsChangesAndRemovalsSinceAVersion() throws Exception {
        manager.Set("CtS.A", "a");
        Ref<Long> version = new Ref<>();
        Ref<Collection<BlackboardPair>> read = new Ref<>();
        try (TrackedBlackboardInterface board = manager.GetTracked("CtS.")) {
            board.TryGetChanges(null, version, read);
            long seen = version.get();
            manager.Set("CtS.B", "b");
            manager.Remove("CtS.A");
            manager.Set("StC.C", "c");

            assertTrue(board.TryGetChanges(seen + 1, version, read));
            List<String> got = new ArrayList<>();
            for (BlackboardPair pair : read.get()) {
                got.add(pair.Key + "=" + pair.Value.Value);
            }
            got.sort(null);
            assertEquals(List.of("A=null", "B=b"), got);
        }
    }
}

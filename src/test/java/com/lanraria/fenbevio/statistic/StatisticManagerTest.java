package com.lanraria.fenbevio.statistic;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.inject.Injector;
import com.lanraria.configuration.Configurations;
import com.lanraria.fenbevio.RemoteLogHandler;
import com.lanraria.fenbevio.StatusHandler;
import com.lanraria.fenbevio.client.SessionEventStorage;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.util.Log;

import events.StatusEvent;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class StatisticManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storeKeepsAndReportsItsStreams() {
        StatisticManager manager = new StatisticManager(context);
        String running = StatisticStreamNames.GetAppRunning("LanraRia");
        String navigations = StatisticStreamNames.GetAppNavigations("LanraRia");

        manager.AddData(running, new StatisticSample(new DateTime(1000), true));
        manager.AddData(navigations, Arrays.asList(new StatisticSample(new DateTime(2000), 3), new StatisticSample(new DateTime(3000), 4)));
        assertEquals(2, manager.GetData().length);

        StreamData reopened = new StatisticManager(context).GetData(navigations);
        assertEquals(2, reopened.Data.length);
        assertEquals(4, reopened.Data[1].Value);
        assertEquals(new DateTime(3000), reopened.Data[1].TimeStamp);

        manager.ClearData(new DateTime(2000));
        assertEquals(1, manager.GetData(navigations).Data.length);
        assertEquals(0, manager.GetData(running).Data.length);

        // Without a registration (no "guid") closing drops the recorded data.
        manager.close();
        assertEquals(0, new StatisticManager(context).GetData().length);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownStreamIsRejected() {
        new StatisticManager(context).AddData("No.Such.Stream", new StatisticSample(DateTime.now(), 1));
    }

    @Test
    public void aCrashOfLanraRiaIsCounted() {
        StatisticManager manager = new StatisticManager(context);
        Injector injector = RoboGuice.getInjector(context);
        Log log = injector.getInstance(Log.class);
        new StatusHandler(context, LoggerFactory.RemoteClient, log, manager, null, new SessionEventStorage(context, 100),
                new RemoteLogHandler(LoggerFactory.RemoteClient, context, injector.getInstance(Configurations.class), log))
                .add(new StatusEvent(StatusEvent.StatusEventType.AppCrashed, "LanraRia"));

        assertEquals(1, manager.GetData(StatisticStreamNames.GetAppCrashes("LanraRia")).Data.length);
    }
}

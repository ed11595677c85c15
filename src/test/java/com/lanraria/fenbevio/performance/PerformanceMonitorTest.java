package com.lanraria.fenbevio.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.lanraria.core.ExecutorProvider;
import com.lanraria.fenbevio.AppTracker;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.client.commands.CountClientCommandResult;
import com.lanraria.fenbevio.client.commands.PerformanceDataDefinitionClientCommand;
import com.lanraria.fenbevio.datasource.PerformanceSystemDataSource;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PerformanceMonitorTest.App.class)
public class PerformanceMonitorTest {
	public static class App extends Application implements ExecutorProvider {
		final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

		public ScheduledExecutorService getExecutorService() {
			return executor;
		}
	}

	private static final String UPTIME = "{categoryName:'System',counterName:'Uptime',queryIntervalInSeconds:1}";
	private static final String MEMORY = "{categoryName:'Memory',counterName:'Available Bytes',queryIntervalInSeconds:1}";

	private final Map<String, Integer> samples = new ConcurrentHashMap<>();

	private static void setCounters(PerformanceMonitor monitor, String definitions) {
		PerformanceDataDefinitionClientCommand command = new PerformanceDataDefinitionClientCommand(monitor, new AppTracker());
		command.ProcessResult(new Gson().<ClientCommandResult>fromJson("{definitions:[" + definitions + "]}", command.GetResultType()));
	}

	private void awaitSamples(String... counters) throws InterruptedException {
		for (int i = 0; i < 50 && !List.of(counters).stream().allMatch(samples::containsKey); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void countersAreSampledStoredSentAndStoppedWhenRemoved() throws Exception {
		HandlerThread loop = new HandlerThread("Service loop");
		loop.start();
		PerformanceMonitor monitor = new PerformanceMonitor(RuntimeEnvironment.getApplication(), new Handler(loop.getLooper()), LoggerFactory.RemoteClient);
		monitor.SampleAdded.addListener((definition, sample) -> samples.merge(definition.CounterName, 1, Integer::sum));
		PerformanceSystemDataSource source = new PerformanceSystemDataSource(LoggerFactory.RemoteClient, monitor);

		setCounters(monitor, UPTIME + "," + MEMORY);
		awaitSamples("Uptime", "Available Bytes");

		assertEquals(2, monitor.GetCounterData().length);
		assertTrue(source.NextDataTime().getStandardSeconds() >= 25);
		assertEquals("sendPerformanceData", source.GetTarget());
		assertEquals(2, ((List<?>) source.TryGetData().GetData()[0]).size());
		source.DataProcessed(new CountClientCommandResult());

		setCounters(monitor, UPTIME);
		int memorySamples = samples.get("Available Bytes");
		samples.remove("Uptime");
		awaitSamples("Uptime");
		Thread.sleep(1500);
		assertEquals(memorySamples, (int) samples.get("Available Bytes"));
		assertEquals("Uptime", monitor.GetCounterData()[0].CounterDefinition.CounterName);
		assertEquals(1, monitor.GetCounterData().length);
		monitor.close();
	}
}

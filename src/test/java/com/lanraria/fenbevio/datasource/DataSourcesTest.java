package com.lanraria.fenbevio.datasource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import bolts.CancellationTokenSource;
import bolts.Task;

import com.google.common.eventbus.EventBus;
import com.google.gson.JsonObject;
import com.google.inject.Injector;
import com.lanraria.configuration.Configurations;
import com.lanraria.fenbevio.AppTracker;
import com.lanraria.fenbevio.GeoLocationManager;
import com.lanraria.fenbevio.RemoteLogHandler;
import com.lanraria.fenbevio.blackboard.BlackboardComponent;
import com.lanraria.fenbevio.blackboard.BlackboardManager;
import com.lanraria.fenbevio.client.ClientCommandFactory;
import com.lanraria.fenbevio.client.ClientRegistration;
import com.lanraria.fenbevio.client.ClientStorageBase;
import com.lanraria.fenbevio.client.MaintenanceScreenJobController;
import com.lanraria.fenbevio.client.ServiceLocator;
import com.lanraria.fenbevio.client.SessionEventStorage;
import com.lanraria.fenbevio.client.WsClient;
import com.lanraria.fenbevio.client.commands.CountClientCommandResult;
import com.lanraria.fenbevio.client.commands.LogLevel;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.jobs.ClientJobCreators;
import com.lanraria.fenbevio.jobs.MaintenanceManager;
import com.lanraria.fenbevio.jobs.XmlJobManager;
import com.lanraria.fenbevio.performance.PerformanceMonitor;
import com.lanraria.fenbevio.statistic.StatisticManager;
import com.lanraria.fenbevio.statistic.StatisticSample;
import com.lanraria.fenbevio.statistic.StatisticStreamNames;
import com.lanraria.fenbevio.wmi.WmiComponent;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.stubs.ManagementServer;
import com.lanraria.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import license.LicenseService;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import sysinfo.EnvironmentConfig;

/** The data sources as WsClient attaches them to its connection, sending to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DataSourcesTest {
	private static final String APP_RUNNING = StatisticStreamNames.GetAppRunning("LanraRia");

	private final ManagementServer server = new ManagementServer(3600)
			.addPerformanceCounter("System", "Uptime", 1).addPerformanceCounter("Memory", "Available Bytes", 1);
	private final Application app = RuntimeEnvironment.getApplication();
	private final ILoggerFactory logs = LoggerFactory.RemoteClient;
	private final HandlerThread serviceLoop = new HandlerThread("Service loop");
	private final ServiceLocator services = new ServiceLocator();
	private final SessionEventStorage sessionEvents = new SessionEventStorage(app, 100);
	private final StatisticManager statistics = new StatisticManager(app);
	private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
	private RemoteLogHandler logHandler;
	private PerformanceMonitor monitor;
	private WsClient client;

	private void connect() throws Exception {
		server.start();
		server.pointAppAt(app);
		String[] machine = server.addMachine("Kiosk 1");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c1e7b3d5a60");
		app.getSharedPreferences("FenbeVio", Context.MODE_PRIVATE).edit().putString("guid", machine[0]).putString("token", machine[1]).commit();

		Injector injector = RoboGuice.getInjector(app);
		serviceLoop.start();
		monitor = new PerformanceMonitor(app, new Handler(serviceLoop.getLooper()), logs);
		logHandler = new RemoteLogHandler(logs, app, injector.getInstance(Configurations.class), injector.getInstance(Log.class));
		BlackboardManager blackboard = new BlackboardManager(app);
		ClientJobCreators jobs = new ClientJobCreators();
		services.Register(Context.class, app);
		services.Register(ILoggerFactory.class, logs);
		services.Register(PerformanceMonitor.class, monitor);
		services.Register(StatisticManager.class, statistics);
		services.Register(AppTracker.class, new AppTracker());
		services.Register(RemoteLogHandler.class, logHandler);
		new BlackboardComponent(app, scheduler, jobs, blackboard, services, null);
		new WmiComponent(app, jobs, new Environment(new EnvironmentConfig(), null, null, app, null));
		client = new WsClient(app, logs, services, new ClientRegistration(app, blackboard, injector.getInstance(LicenseService.class)), jobs, jobs,
				new XmlJobManager(jobs, new File(app.getFilesDir(), "ResumableJobs.xml").getPath()),
				new GeoLocationManager(app, blackboard, injector.getInstance(Configurations.class), injector.getInstance(Log.class)),
				new MaintenanceScreenJobController(new MaintenanceManager(app.getSharedPreferences("test", 0), new EventBus()), logs.Create("test")),
				new ClientStorageBase<ClientCommandBase>(50), sessionEvents, new ClientCommandFactory(logs));
		client.Start();
	}

	@After
	public void stopClient() throws Exception {
		DateTimeUtils.setCurrentMillisSystem();
		if (client != null) {
			client.Stop().waitForCompletion(30, TimeUnit.SECONDS);
			monitor.close();
			serviceLoop.quitSafely();
			server.stop();
		}
		scheduler.shutdownNow();
	}

	private JsonObject sent(String method, String containing) throws InterruptedException {
		JsonObject call = server.awaitCall(method, containing, 60000);
		assertNotNull(method + " containing " + containing, call);
		return call;
	}

	@Test
	public void licenceJobsCommandsAndJobAnswersGoOutOnConnecting() throws Exception {
		connect();
		sent("getSklState", "4f2a9c1e7b3d5a60");
		server.executeJob("WMIQuery", Map.of("query", "SELECT Size, FreeSpace FROM Win32_LogicalDisk"));
		sent("sendWmiData", "FreeSpace");
		sent("configureJobs", "WMIQuery");
		sent("requireJobs", "");
		// the stand-in refuses the licence: no licence file, and the licence check is not released
		assertFalse(new File(app.getFilesDir(), "license.xml").exists());
		assertFalse(client.GetIsSklStateSynchronizationFinished());
	}

	@Test
	public void samplesStatisticsAndLogsGoOutAfterTheStartupDelay() throws Exception {
		connect();
		// the server's two counters are sampled and their samples stored
		for (int i = 0; i < 100 && Arrays.stream(monitor.GetCounterData()).filter(c -> c.Data.length > 0).count() < 2; i++) {
			Thread.sleep(100);
		}
		// these sources send only minutes after the client started: let that time pass; new data wakes the sending loop
		DateTimeUtils.setCurrentMillisOffset(TimeUnit.MINUTES.toMillis(3));
		statistics.AddData(APP_RUNNING, new StatisticSample(DateTime.now(), true));
		logHandler.onLogEvent(new Log.LogEvent(System.currentTimeMillis(), LogLevel.Notification.getValue(), "Quiz", 1000, "Printer out of paper", null));

		JsonObject performance = sent("sendPerformanceData", "Uptime");
		assertTrue(performance.toString().contains("Available Bytes"));
		sent("sendStatisticData", APP_RUNNING);
		sent("sendLog", "Printer out of paper");
	}

	private static void passSeconds(int seconds) {
		DateTimeUtils.setCurrentMillisFixed(DateTimeUtils.currentTimeMillis() + seconds * 1000L);
	}

	@Test
	public void aSourceWaitsOutItsStartupDelayAndThenItsGapBetweenPackets() {
		passSeconds(0);
		StatisticDataSource source = new StatisticDataSource(logs, statistics);
		statistics.AddData(APP_RUNNING, new StatisticSample(DateTime.now(), true));
		assertFalse(source.HasData());
		passSeconds(150);
		assertTrue(source.HasData());
		source.TryGetData();
		source.DataProcessed(new CountClientCommandResult());

		statistics.AddData(APP_RUNNING, new StatisticSample(DateTime.now(), false));
		passSeconds(59);
		assertFalse(source.HasData());
		passSeconds(2);
		assertTrue(source.HasData());
	}

	@Test
	public void theServersAnswerAfterACommandTimedOutIsTakenQuietly() throws Exception {
		OneCommandSyncDataSource source = new OneCommandSyncDataSource(logs, Duration.millis(100), new CancellationTokenSource().getToken());
		Task sent = source.AddCommandAsync(new ClientCommandFactory(logs).AppListClientCommand(app), null);
		sent.waitForCompletion();
		assertTrue(sent.getError() instanceof TimeoutException);

		source.DataProcessed(new CountClientCommandResult());
	}
}

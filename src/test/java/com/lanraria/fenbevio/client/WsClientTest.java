package com.lanraria.fenbevio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.common.eventbus.EventBus;
import com.google.gson.JsonPrimitive;
import com.lanraria.configuration.Configurations;
import com.lanraria.core.AppResourcesImpl;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.RestartDetector;
import com.lanraria.events.AsyncEventLogger;
import com.lanraria.fenbevio.AppTracker;
import com.lanraria.fenbevio.GeoLocationManager;
import com.lanraria.fenbevio.UserLoginData;
import com.lanraria.fenbevio.blackboard.BlackboardComponent;
import com.lanraria.fenbevio.blackboard.BlackboardManager;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.jobs.ClientJobCreators;
import com.lanraria.fenbevio.jobs.MaintenanceManager;
import com.lanraria.fenbevio.jobs.XmlJobManager;
import com.lanraria.fenbevio.performance.PerformanceMonitor;
import com.lanraria.fenbevio.statistic.StatisticManager;
import com.lanraria.stubs.ManagementServer;
import com.lanraria.util.Log;

import events.StatusEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import license.LicenseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WsClientTest {

    private final ManagementServer server = new ManagementServer(3600).addUser("admin", "secret", 255);
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2);
    private final List<byte[]> storedKeys = new ArrayList<>();
    private Context context;
    private BlackboardManager blackboard;
    private ClientRegistration registration;
    private SessionEventStorage sessionEvents;
    private WsClient client;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server.start();
        server.pointAppAt(context);
    }

    private void createClient() throws Exception {
        blackboard = new BlackboardManager(context);
        ILoggerFactory logs = LoggerFactory.RemoteClient;
        ServiceLocator services = new ServiceLocator();
        services.Register(Context.class, context);
        services.Register(ILoggerFactory.class, logs);
        services.Register(PerformanceMonitor.class, new PerformanceMonitor(context, new Handler(Looper.getMainLooper()), logs));
        services.Register(StatisticManager.class, new StatisticManager(context));
        services.Register(AppTracker.class, new AppTracker());
        ClientJobCreators jobs = new ClientJobCreators();
        new BlackboardComponent(context, scheduler, jobs, blackboard, services, null);

        registration = new ClientRegistration(context, blackboard, licenceRecorder());
        sessionEvents = new SessionEventStorage(context, 100);
        Log log = new Log(new AsyncEventLogger());
        ContextProvider contextProvider = new ContextProvider(context);
        Configurations configurations = new Configurations(log, Executors.newSingleThreadExecutor(),
                new AppResourcesImpl(contextProvider), contextProvider, new RestartDetector(context));
        client = new WsClient(context, logs, services, registration, jobs, jobs,
                new XmlJobManager(jobs, new File(context.getFilesDir(), "ResumableJobs.xml").getPath()),
                new GeoLocationManager(context, blackboard, configurations, log),
                new MaintenanceScreenJobController(new MaintenanceManager(context.getSharedPreferences("test", 0), new EventBus()), logs.Create("test")),
                new ClientStorageBase<ClientCommandBase>(50), sessionEvents, new ClientCommandFactory(logs));
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) {
            client.Stop().waitForCompletion(10, TimeUnit.SECONDS);
        }
        scheduler.shutdownNow();
        server.stop();
    }

    private LicenseService licenceRecorder() {
        return new LicenseService() {
            public void addListener(LicenseStatusListener listener) { }
            public void removeListener(LicenseStatusListener listener) { }
            public void runOrQueue(Runnable startupTask) { }
            public void Start() { }
            public void storeLicense(byte[] license, byte[] signature) {
                storedKeys.add(license);
                storedKeys.add(signature);
            }
            public LicenseStatus getStatus() { return null; }
        };
    }

    private void register() throws Exception {
        RegistrationData data = new RegistrationData();
        data.HostOrIpAddress = server.getHost();
        data.Port = server.getPort();
        data.DisplayName = "Kiosk 1";
        data.UserForRegistration = new UserLoginData();
        data.UserForRegistration.Name = "admin";
        data.UserForRegistration.Password = "secret";
        new ClientRegistrator(context, registration, client).Register(data, false).waitForCompletion(60, TimeUnit.SECONDS);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void connectsWithTheMachineCredentialsAfterRegistration() throws Exception {
        server.setMasterPassword("{\"hash\":\"c2VjcmV0\"}");
        createClient();
        register();

        assertTrue(server.isRegistered(registration.MachineGuid));
        assertEquals("Kiosk 1", blackboard.GetNValue("StC.MachineInfo.Name"));
        assertEquals("{\"hash\":\"c2VjcmV0\"}", blackboard.GetNValue("CtS.Security.MasterPassword"));
        assertEquals(2, storedKeys.size());
        await(() -> server.machineConnections() > 0 && client.GetIsConnectedToServer());
    }

    @Test
    public void aMachineTheServerDoesNotKnowLosesItsRegistration() throws Exception {
        context.getSharedPreferences("FenbeVio", Context.MODE_PRIVATE).edit()
                .putString("guid", "0b5e7d2e-0000-4000-8000-000000000000").putString("token", "dG9rZW4=").commit();
        createClient();
        client.Start();

        await(() -> !registration.IsRegistered()
                && !context.getSharedPreferences("FenbeVio", Context.MODE_PRIVATE).contains("guid"));
    }

    @Test
    public void blackboardChangesGoToTheServerAndServerValuesArrive() throws Exception {
        server.putBlackboard("Server.Version", "String", new JsonPrimitive("7.2"));
        createClient();
        register();
        await(() -> client.GetIsConnectedToServer());
        blackboard.Set("CtS.GeoLocation", "{\"latitude\":52.5}");

        assertNotNull(server.awaitCall("sendBlackboard", "GeoLocation", 60000));
        await(() -> "7.2".equals(blackboard.GetNValue("StC.Server.Version")));
    }

    @Test
    public void statusEventsKeptWhileOfflineAreSentLater() throws Exception {
        createClient();
        sessionEvents.Enqueue(new StatusEvent(StatusEvent.StatusEventType.UserLogon, "Android"));
        register();

        assertNotNull(server.awaitCall("sendStatus", "Android", 60000));
    }
}

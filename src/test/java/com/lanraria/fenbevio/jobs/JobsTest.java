package com.lanraria.fenbevio.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanraria.configuration.Configurations;
import com.lanraria.core.ShellExecutor;
import com.lanraria.events.AsyncEventLogger;
import com.lanraria.events.LanraRiaCommandEvent;
import com.lanraria.events.LanraRiaCommandExecutedEvent;
import com.lanraria.fenbevio.AppTracker;
import com.lanraria.fenbevio.GeoLocationManager;
import com.lanraria.fenbevio.RemoteLogHandler;
import com.lanraria.fenbevio.VncServer;
import com.lanraria.fenbevio.blackboard.BlackboardComponent;
import com.lanraria.fenbevio.blackboard.BlackboardManager;
import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.client.ClientCommandFactory;
import com.lanraria.fenbevio.client.ClientRegistration;
import com.lanraria.fenbevio.client.ClientStorageBase;
import com.lanraria.fenbevio.client.MaintenanceScreenJobController;
import com.lanraria.fenbevio.client.ServiceLocator;
import com.lanraria.fenbevio.client.SessionEventStorage;
import com.lanraria.fenbevio.client.WsClient;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.net.jsonrpc.NextJobResult;
import com.lanraria.fenbevio.performance.PerformanceMonitor;
import com.lanraria.fenbevio.serialization.JsonTextSerializer;
import com.lanraria.fenbevio.statistic.StatisticManager;
import com.lanraria.fenbevio.webdav.TeamFolderServer;
import com.lanraria.fenbevio.webdav.WebDavHelper;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.stubs.ManagementServer;
import com.lanraria.util.Log;
import events.StatusEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import license.LicenseManager;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import sysinfo.EnvironmentConfig;

/** Each job is sent by the management stand-in's executeJob to a connected WsClient and run by its ServerJobExecutor. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ManagementServer server = new ManagementServer(3600);
    private final Context context = RuntimeEnvironment.getApplication();
    private final ILoggerFactory logs = LoggerFactory.RemoteClient;
    private final EventBus eventBus = new EventBus();
    private final ClientJobCreators creators = new ClientJobCreators();
    private final ServiceLocator services = new ServiceLocator();
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2);
    private final Log log = new Log(new AsyncEventLogger());
    /** Settings that never arrive: the components fall back to the blackboard. */
    private final Configurations configurations = new Configurations(null, null, null, null, null) {
        @Override
        public void getSettings(ConfigurationListener callback) {
        }
    };
    private final Environment environment = new Environment(new EnvironmentConfig(), null, null, context, null);
    private String guid;
    private BlackboardManager blackboard;
    private PerformanceMonitor performance;
    private ClientRegistration registration;
    private SessionEventStorage sessionEvents;
    private XmlJobManager manager;
    private WsClient client;
    private TeamFolderServer teamFolder;
    private File team;

    @Before
    public void setUp() throws Exception {
        server.start();
        server.pointAppAt(context);
        // a device has an Android id, which the licence exchange sends
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String[] machine = server.addMachine("Kiosk 1");
        guid = machine[0];
        context.getSharedPreferences("FenbeVio", Context.MODE_PRIVATE).edit()
                .putString("guid", machine[0]).putString("token", machine[1]).commit();
        blackboard = new BlackboardManager(context);
        performance = new PerformanceMonitor(context, new Handler(Looper.getMainLooper()), logs);
        services.Register(Context.class, context);
        services.Register(ILoggerFactory.class, logs);
        services.Register(PerformanceMonitor.class, performance);
        services.Register(StatisticManager.class, new StatisticManager(context));
        services.Register(AppTracker.class, new AppTracker());
        new BlackboardComponent(context, scheduler, creators, blackboard, services, environment);
        new LanraRiaComponent(creators, eventBus);
        registration = new ClientRegistration(context, blackboard, new LicenseManager(context, scheduler, log));
        VncServer vncServer = new VncServer(null, null, null, eventBus, null);
        register(FileActionJob.Name, () -> new FileActionJob(context, environment));
        register("FileDownload", () -> new FileDownloadJob(context, environment));
        register(SleepJob.Name, SleepJob::new);
        register(SuspendedJob.Name, SuspendedJob::new);
        register(JobResultJob.Name, () -> new JobResultJob(manager));
        register(JobControlClientJob.Name, () -> new JobControlClientJob(manager));
        register(ScriptJob.Name, () -> new ScriptJob(context, eventBus));
        register(OperationSystemJob.Name, () -> new OperationSystemJob(context));
        register(MachineInfoJob.Name, () -> new MachineInfoJob(context, registration));
        register(StartVncSessionClientJob.JobName, () -> new StartVncSessionClientJob(vncServer));
        register(DiskInfoJob.Name, () -> new DiskInfoJob(environment));
        register(DirectoryInfoJob.Name, () -> new DirectoryInfoJob(environment));
        connect();
    }

    /** A client with a new job manager over ResumableJobs.xml, as after an app start, connected to the server. */
    private void connect() throws Exception {
        manager = new XmlJobManager(creators, new File(tmp.getRoot(), "ResumableJobs.xml").getPath());
        sessionEvents = new SessionEventStorage(context, 100);
        client = new WsClient(context, logs, services, registration, creators, creators, manager,
                new GeoLocationManager(context, blackboard, configurations, log),
                new MaintenanceScreenJobController(new MaintenanceManager(context.getSharedPreferences("test", 0), eventBus), logs.Create("test")),
                new ClientStorageBase<ClientCommandBase>(50), sessionEvents, new ClientCommandFactory(logs));
        client.Start();
        await(client::GetIsConnectedToServer);
    }

    @After
    public void tearDown() throws Exception {
        if (client != null)
            client.Dispose();
        server.stop();
        if (teamFolder != null)
            teamFolder.stop();
        performance.close();
        scheduler.shutdownNow();
    }

    private void register(String name, java.util.function.Supplier<IClientJob> factory) {
        creators.add(new IClientJobCreator() {
            @Override
            public Boolean IsSupported(String jobName) {
                return name.equals(jobName);
            }

            @Override
            public IClientJob Create(String jobName) {
                return factory.get();
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { name };
            }
        });
    }

    private static Map<String, String> arguments(String... keyValues) {
        Map<String, String> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            arguments.put(keyValues[i], keyValues[i + 1]);
        return arguments;
    }

    private static NextJobResult result(JsonElement json) throws Exception {
        return JsonTextSerializer.CreateCamelCase().Deserialize(json.toString(), NextJobResult.class);
    }

    private static NextJobResult answer(CompletableFuture<JsonObject> reply) throws Exception {
        return result(reply.get(60, TimeUnit.SECONDS).get("result"));
    }

    /** The server's executeJob; returns the client's answer. */
    private NextJobResult execute(String command, String... keyValues) throws Exception {
        return answer(server.executeJob(command, arguments(keyValues)));
    }

    /** The job result the client sends later with "sendJobResult" for the job. */
    private NextJobResult sentResult(String jobId) throws Exception {
        JsonObject call = server.awaitCall(JobResultCommand.MethodName, jobId, 60000);
        assertNotNull("no result sent for " + jobId, call);
        return result(call.getAsJsonArray("params").get(0));
    }

    private static void assertDone(NextJobResult result) {
        assertEquals(result.ErrorMessage, JobResult.Success, result.Result);
        assertEquals(JobExecutionState.Completed, result.State);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fileActionCopiesMovesRenamesDeletesAndMakesDirectories() throws Exception {
        File in = tmp.newFolder("in");
        write(new File(in, "a.txt"), "a");
        write(new File(in, "b.txt"), "b");
        write(new File(in, "c.log"), "c");
        File out = new File(tmp.getRoot(), "out");

        assertDone(execute("FileAction", "action", "mkdir", "destpath", out + "/sub"));
        assertTrue(new File(out, "sub").isDirectory());

        assertDone(execute("FileAction", "action", "copy", "path", in + "/*.txt", "destpath", out + "/sub"));
        assertTrue(new File(out, "sub/a.txt").isFile());
        assertTrue(new File(out, "sub/b.txt").isFile());
        assertFalse(new File(out, "sub/c.log").exists());

        assertDone(execute("FileAction", "action", "move", "path", in + "/c.log", "destpath", out + "/moved/c.log"));
        assertFalse(new File(in, "c.log").exists());
        assertDone(execute("FileAction", "action", "rename", "path", out + "/moved/c.log", "destpath", out + "/moved/d.log"));
        assertTrue(new File(out, "moved/d.log").isFile());

        assertDone(execute("FileAction", "action", "delete", "path", out + "/sub/*.txt"));
        assertEquals(0, new File(out, "sub").list().length);
    }

    @Test
    public void fileActionRejectsRelativePathAndUnknownAction() throws Exception {
        NextJobResult relative = execute("FileAction", "action", "copy", "path", "in/a.txt", "destpath", "/tmp/x");
        assertEquals(JobResult.RelativePathRejected, relative.Result);
        assertEquals(JobExecutionState.Completed, relative.State);
        assertEquals(JobResult.InvalidAction, execute("FileAction", "action", "chmod").Result);
    }

    @Test
    public void fileDownloadStoresTheReceivedChunksAtItsLocation() throws Exception {
        byte[] content = new byte[150 * 1024];
        new java.util.Random(7).nextBytes(content);
        server.addJobFile("movie.bin", content);
        File location = new File(tmp.getRoot(), "dl");

        assertDone(execute("FileDownload", "filename", "movie.bin", "location", location.getPath(),
                "size", Integer.toHexString(content.length)));
        assertArrayEquals(content, Files.readAllBytes(new File(location, "movie.bin").toPath()));
    }

    @Test
    public void fileDownloadReportsAnExistingFileItMayNotOverwrite() throws Exception {
        File location = tmp.newFolder("dl");
        write(new File(location, "movie.bin"), "old");

        assertEquals(JobResult.FileExists, execute("FileDownload", "filename", "movie.bin", "location", location.getPath()).Result);
    }

    @Test
    public void changeConfigParamStoresTheTypedValueOnTheBlackboard() throws Exception {
        assertDone(execute("ChangeConfigParam", "name", "StC.Test.Volume", "value", "42", "value-type", "6"));
        assertEquals(Integer.valueOf(42), blackboard.GetNValue("StC.Test.Volume"));
        assertEquals(JobResult.IncompleteJobInfo, execute("ChangeConfigParam", "name", "StC.Test.Volume").Result);
    }

    @Test
    public void synchronizeBlackboardExchangesTheValuesOfItsPrefix() throws Exception {
        server.putBlackboard("Server.Mode", "String", new JsonPrimitive("night"));
        blackboard.Set("Stats.Visits", 12);

        assertDone(execute("SynchronizeBlackboard", "prefix", "Stats."));
        assertNotNull(server.awaitCall("sendBlackboard", "Visits", 1000));
        assertEquals("night", blackboard.GetNValue("StC.Server.Mode"));
        assertEquals(JobResult.IncompleteJobInfo, execute("SynchronizeBlackboard").Result);
    }

    @Test
    public void unknownJobIsReportedAsFailed() throws Exception {
        NextJobResult result = execute("NoSuchJob");
        assertEquals(JobResult.JobException, result.Result);
        assertEquals(JobExecutionState.Completed, result.State);
    }

    @Test
    public void sleepJobEndsAfterItsDuration() throws Exception {
        long start = System.currentTimeMillis();
        assertDone(execute("Sleep", "duration", "1"));
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void jobResultReportsARunningJobAndJobControlAbortsIt() throws Exception {
        CompletableFuture<JsonObject> sleep = server.executeJob("Sleep", arguments("duration", "60"));
        await(() -> manager.GetJobs(SleepJob.Name).length > 0);
        String jobId = manager.GetJobs(SleepJob.Name)[0].GetJobIdx();

        assertEquals(JobExecutionState.Running, answer(server.executeJobFor(jobId, "JobResult", arguments())).State);
        NextJobResult control = answer(server.executeJobFor(jobId, "JobControl", arguments("command", "Abort")));
        assertEquals(jobId, control.JobId);
        assertEquals(JobExecutionState.Aborted, control.State);
        assertEquals(JobExecutionState.Aborted, answer(sleep).State);
    }

    @Test
    public void jobWaitsAsSuspendedJobUntilTheUserIsIdleAndSurvivesARestart() throws Exception {
        NextJobResult reply = execute("Sleep", "duration", "0", "UserIdleRequired", "true", "UserIdleTimeout", "60");
        assertEquals(JobExecutionState.Running, reply.State);

        client.Dispose();
        connect();
        SuspendedJob restored = (SuspendedJob) manager.TryGetJob(reply.JobId);
        assertEquals("Sleep", restored.GetNameOfJobToSuspend());
        assertEquals(JobExecutionState.Running, restored.GetState());

        sessionEvents.Enqueue(new StatusEvent(StatusEvent.StatusEventType.UserIdle, "Android"));
        assertEquals(JobExecutionState.Completed, sentResult(reply.JobId).State);
        assertFalse(manager.TryGetJob(reply.JobId) instanceof SuspendedJob);
    }

    @Test
    public void applicationJobRestartsLanraRiaThroughTheEventBusAndHoldsTheNextJob() throws Exception {
        eventBus.register(new Object() {
            @Subscribe
            public void onCommand(LanraRiaCommandEvent event) {
                if (event.getCommandName().equals("lanraRia.restart"))
                    eventBus.post(new LanraRiaCommandExecutedEvent(this, event.getCommandName(), event.getArguments()));
            }
        });
        assertDone(execute("Application", "appname", "LanraRia", "cmdtype", "1"));

        // the next job is held back while LanraRia restarts
        assertEquals("busy", server.executeJob("Sleep", arguments("duration", "0")).get(60, TimeUnit.SECONDS).get("status").getAsString());
    }

    @Test
    public void scriptJobReportsThePagesLaterResult() throws Exception {
        ScriptJobEvent[] seen = new ScriptJobEvent[1];
        eventBus.register(new Object() {
            @Subscribe
            public void onScript(ScriptJobEvent event) {
                seen[0] = event;
            }
        });
        NextJobResult reply = execute("Script", "script", "boom()");
        assertEquals(JobExecutionState.Running, reply.State);
        assertEquals("boom()", seen[0].getScript());

        eventBus.post(new ScriptJobResult(seen[0].getId(), 5, "script failed"));
        NextJobResult result = sentResult(reply.JobId);
        assertEquals(JobResult.JobException, result.Result);
        assertEquals(5, result.ErrorCode);
        assertEquals("script failed", result.ErrorMessage);
    }

    @Test
    public void operationSystemJobRestartsTheDevice() throws Exception {
        assertDone(execute("Windows", "cmdtype", "1"));
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        assertEquals(1, Shadows.shadowOf(powerManager).getTimesRebooted());
    }

    @Test
    public void startVncSessionConnectsToTheViewer() throws Exception {
        try (java.net.ServerSocket viewer = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            assertDone(execute("StartVncSession", "host", "127.0.0.1", "port", Integer.toString(viewer.getLocalPort())));
            viewer.setSoTimeout(5000);
            viewer.accept().close();
        }
        assertEquals(JobResult.IncompleteJobInfo, execute("StartVncSession").Result);
    }

    @Test
    public void machineInfoJobSendsTheMachineInfo() throws Exception {
        await(() -> server.callCount(MachineInfoCommand.MethodName) == 1);
        assertDone(execute("MachineInfo"));
        await(() -> server.callCount(MachineInfoCommand.MethodName) == 2);
    }

    @Test
    public void diskInfoJobSendsTheDisks() throws Exception {
        assertDone(execute("DiskInfo", "removable", "false"));
        assertNotNull(server.awaitCall("sendDiskInfos", "", 1000));
    }

    @Test
    public void directoryInfoJobSendsTheChildItems() throws Exception {
        write(new File(tmp.getRoot(), "media/clip-a.mp4"), "a");
        assertDone(execute("DirectoryInfo", "path", tmp.getRoot() + "/media", "details", "dir"));
        assertNotNull(server.awaitCall("sendDirectoryInfo", "clip-a.mp4", 1000));
    }

    @Test
    public void screenshotJobSendsTheScreenTheShellCaptured() throws Exception {
        new ScreenshotComponent(context, creators, manager, new ShellExecutor(context),
                configurations, eventBus, log);
        CompletableFuture<JsonObject> reply = server.executeJob("Screenshot", arguments("format", "png"));

        // the device's shell: screencap writes the screen to the file it is given (the app's other services may come first)
        Intent[] command = new Intent[1];
        await(() -> {
            for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                command[0] = started.hasExtra("com.lanraria.android.ShellService.EXTRA_COMMAND_LINE") ? started : command[0];
            }
            return command[0] != null;
        });
        String[] line = command[0].getStringExtra("com.lanraria.android.ShellService.EXTRA_COMMAND_LINE").split(" ");
        assertEquals("screencap", line[0]);
        try (FileOutputStream out = new FileOutputStream(line[2])) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        context.sendBroadcast(new Intent("com.lanraRia.android.shellService.SHELL_COMMAND_COMPELETED")
                .setPackage(context.getPackageName())
                .putExtra("com.lanraria.android.ShellService.EXTRA_REQUEST_ID",
                        command[0].getStringExtra("com.lanraria.android.ShellService.EXTRA_REQUEST_ID"))
                .putExtra("com.lanraRia.android.shellService.SHELL_COMMAND_EXIT_CODE", 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertDone(answer(reply));
        assertNotNull(server.awaitCall(ScreenshotCommand.MethodName, "", 1000));
    }

    @Test
    public void deleteAllMachineLogsEmptiesTheLogStore() throws Exception {
        RemoteLogHandler logHandler = new RemoteLogHandler(logs, context, configurations, log);
        register(DeleteAllMachineLogsClientJob.JobName, () -> new DeleteAllMachineLogsClientJob(logHandler));
        logHandler.Add(DateTime.now(), 1, "Test", 2, "first", null);
        logHandler.Add(DateTime.now(), 1, "Test", 2, "second", null);

        assertDone(execute("DeleteAllMachineLogs"));
        assertEquals(0, logHandler.getMessages(10, null, new Ref<>(), new Ref<>()).size());
    }

    @Test
    public void downloadSklAsksForTheLicenceAgainAndTheServerRefusesIt() throws Exception {
        await(() -> server.callCount("getSklState") == 1);
        assertDone(execute("DownloadSkl"));
        await(() -> server.callCount("getSklState") == 2);
        assertFalse(new File(context.getFilesDir(), "license.xml").exists());
    }

    /** The team's WebDAV folder on a loopback stand-in, and the WebDAV jobs registered against it. */
    private void startTeamFolder() throws Exception {
        team = tmp.newFolder("team");
        teamFolder = new TeamFolderServer(team, guid + ":Guid", "peer");
        WebDavHelper helper = new WebDavHelper(context, blackboard, configurations, guid, false);
        blackboard.Set("Local.TeamAppRoot", teamFolder.getUrl());
        blackboard.Set("CtS.TorrentManager.PeerId", "peer");
        register(WebDavDownloadJob.Name, () -> new WebDavDownloadJob(context, environment, helper));
        register(WebDavUploadJob.Name, () -> new WebDavUploadJob(context, environment, helper));
    }

    @Test
    public void webDavDownloadResumesThePartialFileWithARangeRequest() throws Exception {
        startTeamFolder();
        write(new File(team, "Media/a.txt"), "hello world");
        write(new File(team, "Media/b.txt"), "second");
        write(new File(team, "Media/c.log"), "not matched");
        File target = new File(tmp.getRoot(), "dl");
        write(new File(target, "a.txt"), "hello");

        assertDone(execute("WebDavDownload", "location", target.getPath(),
                "basesourcefolder", "Media", "filenames", "*.txt", "LastProcessedFileIndex", "0"));
        assertEquals("hello world", read(new File(target, "a.txt")));
        assertEquals("second", read(new File(target, "b.txt")));
        assertEquals(2, target.list().length);
        assertTrue(teamFolder.requests.contains("GET /Media/a.txt bytes=5-"));
    }

    @Test
    public void closingARestoredWebDavDownloadKeepsItsSavedProgress() throws Exception {
        startTeamFolder();
        File file = new File(tmp.getRoot(), "Restored.xml");
        write(file, "<ResumableJobs><Job Idx=\"j1\" Name=\"WebDavDownload\" State=\"Running\" Progress=\"0\">"
                + "<Arguments><Argument Name=\"LastProcessedFileIndex\" Value=\"3\" /></Arguments></Job></ResumableJobs>");
        XmlJobManager restored = new XmlJobManager(creators, file.getPath());
        restored.close();
        assertEquals("3", restored.GetJobs()[0].GetArguments().get("LastProcessedFileIndex"));
    }

    @Test
    public void webDavUploadCreatesTheFoldersAndPutsTheFiles() throws Exception {
        startTeamFolder();
        File source = tmp.newFolder("src");
        write(new File(source, "x.txt"), "x");
        write(new File(source, "sub/y.txt"), "y");
        write(new File(source, "z.log"), "z");

        assertDone(execute("WebDavUpload", "BaseSourceFolder", source.getPath(),
                "FileNames", "*.txt", "Recursive", "true", "KeepDirectoryStructure", "true", "BaseTargetFolder", "Upload/In"));
        assertEquals("x", read(new File(team, "Upload/In/x.txt")));
        assertEquals("y", read(new File(team, "Upload/In/sub/y.txt")));
        assertEquals(2, new File(team, "Upload/In").list().length);
    }

    @Test
    public void webDavUploadCountsTheSavedTimeWithoutProgressInSeconds() throws Exception {
        startTeamFolder();
        File source = tmp.newFolder("src");
        write(new File(source, "x.txt"), "x");

        NextJobResult result = execute("WebDavUpload", "BaseSourceFolder", source.getPath(),
                "FileNames", "x.txt", "BaseTargetFolder", "Upload", "TimeoutInSec", "60", "TimeWOProgress", "120");
        assertEquals(JobResult.JobException, result.Result);
        assertEquals("Upload failed: Download aborted by timeout.", result.ErrorMessage);
    }
}

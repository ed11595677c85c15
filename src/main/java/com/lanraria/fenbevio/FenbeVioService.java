package com.lanraria.fenbevio;

import strings.StringUtils;

import com.google.common.eventbus.EventBus;
import events.StatusEvent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.lanraria.configuration.Configurations;
import com.lanraria.core.AppResourcesImpl;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.DefaultPackageInfoProvider;
import com.lanraria.core.ShellExecutor;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.core.TimeSync;
import com.lanraria.events.AsyncEventLogger;
import com.lanraria.events.FenbeVioPing;
import com.lanraria.objectmodel.SiteCaster;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.fenbevio.blackboard.BlackboardChangeType;
import com.lanraria.fenbevio.blackboard.BlackboardComponent;
import com.lanraria.fenbevio.blackboard.BlackboardException;
import com.lanraria.fenbevio.blackboard.BlackboardInterface;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.blackboard.BlackboardPair;
import com.lanraria.fenbevio.blackboard.Expirable;
import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.client.ClientCommandFactory;
import com.lanraria.fenbevio.client.ClientRegistration;
import com.lanraria.fenbevio.client.ClientStorageBase;
import com.lanraria.fenbevio.client.MaintenanceScreenJobController;
import com.lanraria.fenbevio.client.NewJobArgs;
import com.lanraria.fenbevio.client.ServerInfo;
import com.lanraria.fenbevio.client.ServiceLocator;
import com.lanraria.fenbevio.client.SessionEventStorage;
import com.lanraria.fenbevio.client.WsClient;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.filesync.FileSyncComponent;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.jobs.ClientJobCreators;
import com.lanraria.fenbevio.jobs.DeleteAllMachineLogsClientJob;
import com.lanraria.fenbevio.jobs.DirectoryInfoJob;
import com.lanraria.fenbevio.jobs.DiskInfoJob;
import com.lanraria.fenbevio.jobs.FileActionJob;
import com.lanraria.fenbevio.jobs.FileDownloadJob;
import com.lanraria.fenbevio.jobs.IClientJob;
import com.lanraria.fenbevio.jobs.IClientJobCreator;
import com.lanraria.fenbevio.jobs.JobControlClientJob;
import com.lanraria.fenbevio.jobs.JobResultJob;
import com.lanraria.fenbevio.jobs.MachineInfoJob;
import com.lanraria.fenbevio.jobs.MaintenanceComponent;
import com.lanraria.fenbevio.jobs.OperationSystemJob;
import com.lanraria.fenbevio.jobs.ScreenshotComponent;
import com.lanraria.fenbevio.jobs.ScriptJob;
import com.lanraria.fenbevio.jobs.LanraRiaComponent;
import com.lanraria.fenbevio.jobs.SleepJob;
import com.lanraria.fenbevio.jobs.StartVncSessionClientJob;
import com.lanraria.fenbevio.jobs.SuspendedJob;
import com.lanraria.fenbevio.jobs.WebDavDownloadJob;
import com.lanraria.fenbevio.jobs.WebDavUploadJob;
import com.lanraria.fenbevio.jobs.XmlJobManager;
import com.lanraria.fenbevio.performance.PerformanceComponent;
import com.lanraria.fenbevio.statistic.StatisticComponent;
import com.lanraria.fenbevio.webdav.WebDavHelper;
import com.lanraria.fenbevio.wmi.WmiComponent;
import com.lanraria.util.Log;

import functional.Action1;

import license.LicenseService;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sysinfo.EnvironmentConfig;

import roboguice.RoboGuice;
import roboguice.context.event.OnCreateEvent;
import roboguice.event.EventManager;
import roboguice.service.RoboService;

public class FenbeVioService extends RoboService {

    /**
     * Allows clients to subscribe for service started event. Listeners added after the service started are immediately notified.
     */
    public interface OnServiceStartedListener {
        void onServiceStarted();
    }

    public class LocalBinder extends android.os.Binder {
        public FenbeVioService getService() {
            // Return this instance so clients can call public methods
            return FenbeVioService.this;
        }
    }

    private final ILoggerFactory loggerFactory;
    private final ILogger serviceLogger;
    private final EnvironmentConfig environmentConfig;
    private final List<OnServiceStartedListener> serviceStartedListeners = new ArrayList<>();

    private final IBinder mBinder = new LocalBinder();
    @Inject
    private BlackboardManagerInterface blackboardManager;
    private BlackboardComponent blackboardComponent;
    private XmlJobManager jobManager;
    private GeoLocationManager geoLocationManager;
    private SiteCaster siteCasterComponent;
    private RemoteLogHandler logHandler;
    private ScheduledThreadPoolExecutor scheduler;
    private boolean started = false;
    private Environment environment;
    private ClientJobCreators jobCreator;
    private ClientRegistration clientRegistration;
    private BlackboardManagerInterface.BlackboardChangeHandler validateServerCertificateChanged;
    private BlackboardManagerInterface.BlackboardChangeHandler applyMasterPasswordChanged;
    private EventBusPublisher busPublisher;
    private ScreenshotComponent screenshotComponent;
    private AppTracker appTracker;
    private PerformanceComponent performanceComponent;
    private ServiceLocator serviceLocator;
    private StatusHandler statusHandler;
    private VncServer vncServer;
    private SessionEventStorage sessionEventStorage;
    private FileSyncComponent fileSyncComponent;
    private MaintenanceComponent maintenanceComponent;
    private WebDavHelper webDavHelper;
    private WmiComponent wmiComponent;
    private Handler networkHandler;
    private WsClient client;
    private StatisticComponent statisticComponent;

    @Inject
    private LicenseService licenseChecker;

    @Inject
    private Configurations configurations;
    @Inject
    private TimeSync timeSyncComponent;
    @Inject
    ExecutorService executorService;
    @Inject
    SharedPreferences sharedPreferences;
    @Inject
    ShellExecutor shellExecutor;
    @Inject
    Registration registration;
    @Inject
    EventBus eventBus;
    @Inject
    AsyncEventLogger logEeventBus;
    @Inject
    Log srLogger;


    /**
     * Parameters to be set on created instance.
     */
    public void setMembers(Configurations configurations, TimeSync timeSyncComponent, ExecutorService executorService,
                           SharedPreferences sharedPreferences, ShellExecutor shellExecutor,
                           BlackboardManagerInterface blackboardManager, EventBus eventBus,
                           AsyncEventLogger logEeventBus, Log srLogger) {
        this.configurations = configurations;
        this.timeSyncComponent = timeSyncComponent;
        this.executorService = executorService;
        this.sharedPreferences = sharedPreferences;
        this.shellExecutor = shellExecutor;
        this.blackboardManager = blackboardManager;
        this.eventBus = eventBus;
        this.logEeventBus = logEeventBus;
        this.srLogger = srLogger;
    }

    private static void AddEnvironmentVariables(Environment environment, BlackboardManagerInterface bmi) {
        String machineName = (String)bmi.GetNValue("StC.MachineInfo.Name");
        if (! StringUtils.isNullOrEmpty(machineName))
            environment.addVariable("MachineName", machineName);
    }

    public FenbeVioService() {
        this(null, new EnvironmentConfig(), null);
    }

    public FenbeVioService(String loggerPrefix, EnvironmentConfig config, LicenseService licenseService) {
        environmentConfig = config;
        loggerFactory = loggerPrefix == null ? LoggerFactory.RemoteClient : new LoggerFactory(loggerPrefix);
        serviceLogger = loggerFactory.Create("RemoteClient.Service");
        if (licenseService != null) {
            licenseChecker = licenseService;
        }
    }

    /**
     * Adds a listener to be notified when the service has started. If it already has, the listener is notified immediately.
     *
     * @param listener Listener to add.
     */
    public void addOnConnectionEstablishedListener( OnServiceStartedListener listener)
    {
        synchronized (this.serviceStartedListeners){
            if (this.started)
            {
                listener.onServiceStarted();
            }
            else {
                this.serviceStartedListeners.add(listener);
            }
        }
    }

    /**
     * Gets current blackboard manager instance.
     */
    public BlackboardManagerInterface getBlackboardManager()
    {
        return this.blackboardManager;
    }

    public Environment getEnvironmentDescription() {
        return this.environment;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    private void addJobCreators() {
        jobCreator.add(new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
                return new JobResultJob(jobManager);
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { "JobResult" };
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return "JobResult".equals(jobName);
            }
        });
        final FenbeVioService context = this;
        jobCreator.add(new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
            return new FileDownloadJob(context, environment);
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { "FileDownload" };
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return "FileDownload".equals(jobName);
            }
        });
        jobCreator.add(new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
                return new JobControlClientJob(jobManager);
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { "JobControl" };
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return "JobControl".equals(jobName);
            }
        });
        jobCreator.add(new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
                return new FileActionJob(context, environment);
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { "FileAction" };
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return "FileAction".equals(jobName);
            }
        });
        jobCreator.add(new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
                return new OperationSystemJob(context);
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { "Windows" };
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return "Windows".equals(jobName);
            }
        });
        jobCreator.add(new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
                return new ScriptJob(context, eventBus);
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { "Script" };
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return "Script".equals(jobName);
            }
        });
        jobCreator.add(new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
                return new SuspendedJob();
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[0];
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return "SuspendedJob".equals(jobName);
            }
        });
        jobCreator.add(new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
                if ("WebDavDownload".equals(jobName)) {
                    return new WebDavDownloadJob(context, environment, webDavHelper);
                }
                if ("WebDavUpload".equals(jobName)) {
                    return new WebDavUploadJob(context, environment, webDavHelper);
                }
                if ("DiskInfo".equals(jobName)) {
                    return new DiskInfoJob(environment);
                }
                if ("DirectoryInfo".equals(jobName)) {
                    return new DirectoryInfoJob(environment);
                }
                return null;
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { "WebDavDownload", "WebDavUpload", "DiskInfo", "DirectoryInfo"};
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return "WebDavDownload".equals(jobName) || "WebDavUpload".equals(jobName)
                        || "DiskInfo".equals(jobName) || "DirectoryInfo".equals(jobName);
            }
        });
        jobCreator.add(new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
                return new SleepJob();
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { "Sleep" };
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return "Sleep".equals(jobName);
            }
        });
        jobCreator.add(new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
                return new StartVncSessionClientJob(vncServer);
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { "StartVncSession" };
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return "StartVncSession".equals(jobName);
            }
        });
        jobCreator.add(new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
                return new DeleteAllMachineLogsClientJob(logHandler);
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { "DeleteAllMachineLogs" };
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return "DeleteAllMachineLogs".equals(jobName);
            }
        });
        jobCreator.add(new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
                return new MachineInfoJob(context, clientRegistration);
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { "MachineInfo" };
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return "MachineInfo".equals(jobName);
            }
        });
        jobCreator.add(new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
                return new MachineInfoJob(context, clientRegistration);
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { "MachineInfo" };
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return "MachineInfo".equals(jobName);
            }
        });
    }

    private void configureGuice() {
        Injector injector = RoboGuice.getInjector(this);
        Injector childInjector = injector.createChildInjector(
                new com.google.inject.Module() {
                    @Provides
                    public BlackboardManagerInterface getBlackboardManager() {
                        return FenbeVioService.this.blackboardManager;
                    }

                    @Override
                    public void configure(Binder arg0) {

                    }

                });
        eventManager = injector.getInstance( EventManager.class );
        childInjector.injectMembers(this);
        eventManager.fire(new OnCreateEvent<>(this, null));
    }

    private void Blackboard_OnMasterPasswordChanged(BlackboardInterface bi, BlackboardChangeType action, String key, Expirable oldValue, Expirable newValue) {
        if (newValue != null) {
            Object value = newValue.Value;
            if (value != null && value instanceof String) {
                clientRegistration.SetMasterPassword((String) value);
            }
        }
    }

    private void Blackboard_OnValidateServerCertificateChanged(BlackboardInterface bi, BlackboardChangeType action, String key, Expirable oldValue, Expirable newValue) {
        if (newValue != null) {
            Object value = newValue.Value;
            if (value != null && value instanceof Boolean) {
                boolean bv = (Boolean) value;
                ServerInfo serverInfo = this.clientRegistration.GetRegistrationData();
                if (serverInfo.ValidateServerCertificate != bv) {
                    serverInfo.ValidateServerCertificate = bv;
                    this.clientRegistration.UpdateRegistrationData(serverInfo, false);
                    serviceLogger.Info("Changed ValidateServerCertificate to {0}", value);
                }
            }
        }
    }

    private void DumpBlackboard() {
        BlackboardInterface bi = blackboardManager.Get(null);
        try {
            for (BlackboardPair pair : bi.FindAll("*")) {
                try {
                    serviceLogger.Info("{0} = {1}", pair.Key, pair.Value.toString());
                } catch (Exception ex) {
                    serviceLogger.Info(ex, "Failed to read blackboard: " + ex.getMessage());
                }

            }
        } catch (BlackboardException ex) {
            serviceLogger.Info(ex, "Failed to find in blackboard: " + ex.getMessage());
        }

        bi.Close();
    }

    private void notifyServiceStarted() {
        synchronized (this.serviceStartedListeners){
            this.started = true;

            for (OnServiceStartedListener listener : this.serviceStartedListeners) {
                listener.onServiceStarted();
            }

            this.serviceStartedListeners.clear();
        }
    }

    private void createAndInitComponents() {
        scheduler = new ScheduledThreadPoolExecutor(2);
        jobCreator = new ClientJobCreators();
        serviceLocator = new ServiceLocator();
        serviceLocator.Register(Context.class, this);
        serviceLocator.Register(ILoggerFactory.class, loggerFactory);
        blackboardComponent = new BlackboardComponent(this, scheduler, jobCreator, blackboardManager, serviceLocator, environment);
        clientRegistration = new ClientRegistration(this, blackboardManager, licenseChecker);
        AddEnvironmentVariables(environment, blackboardManager);
        android.util.Log.i("FenbeVio", "setting blackboard manager: " + blackboardManager.toString());
        LanraRiaApplication baseApplication = (LanraRiaApplication) getApplication();
        this.validateServerCertificateChanged = (bi, action, key, oldValue, newValue) -> Blackboard_OnValidateServerCertificateChanged(bi, action, key, oldValue, newValue);
        this.applyMasterPasswordChanged = (bi, action, key, oldValue, newValue) -> Blackboard_OnMasterPasswordChanged(bi, action, key, oldValue, newValue);
        this.blackboardManager.AddChangeHandler("StC.Security.MasterPassword",
                EnumSet.of(BlackboardChangeType.AddOrModify, BlackboardChangeType.Remove), this.applyMasterPasswordChanged);
        this.blackboardManager.AddChangeHandler("CtS.Communication.ValidateServerCertificate",
                EnumSet.of(BlackboardChangeType.AddOrModify, BlackboardChangeType.Remove), this.validateServerCertificateChanged);

        SharedPreferences preferences = getSharedPreferences("FenbeVio", Context.MODE_PRIVATE);
        vncServer = new VncServer(baseApplication, preferences, blackboardManager, eventBus, srLogger);
        addJobCreators();

        initFileSyncComponent();

        statisticComponent = new StatisticComponent(this, jobCreator, serviceLocator);
        wmiComponent = new WmiComponent(this, jobCreator, environment);
        logHandler = new RemoteLogHandler(loggerFactory, this, configurations, srLogger);

        serviceLocator.Register(RemoteLogHandler.class, logHandler);
        sessionEventStorage = new SessionEventStorage(this, 100);
        statusHandler = new StatusHandler(this, loggerFactory, srLogger, statisticComponent.getManager(),
                blackboardComponent.getManager(), sessionEventStorage, logHandler);
        appTracker = new AppTracker();
        serviceLocator.Register(AppTracker.class, appTracker);
        appTracker.addApp("LanraRia");
        String resumablejobsFile = environment.expandPath("$(LanraRiaPath)") + File.separator + "ResumableJobs.xml";
        jobManager = new XmlJobManager(jobCreator, resumablejobsFile);
        new LanraRiaComponent(jobCreator, eventBus);
        screenshotComponent = new ScreenshotComponent(this, jobCreator, jobManager, shellExecutor,
                configurations, eventBus, srLogger);
        siteCasterComponent = new SiteCaster(blackboardComponent.getManager());
        geoLocationManager = new GeoLocationManager(this, blackboardManager, configurations, srLogger);
        maintenanceComponent = new MaintenanceComponent(this, jobCreator, executorService, sharedPreferences, eventBus);
        initClient(true);

        Ref<Integer> machineId = new Ref<>();
        Ref<String> machineName = new Ref<>();
        BlackboardInterface bi = this.blackboardManager.Get(null);
        try {
            if (bi.TryGetValue("StC.MachineInfo.Id", machineId)) {
                environment.addVariable("MachineId", machineId.get().toString());
            }
            if (bi.TryGetValue("StC.MachineInfo.Name", machineName)) {
                environment.addVariable("MachineName", machineName.get());
            }
        } finally {
            bi.Close();
        }
    }

    private void initClient(boolean ignoreLocalCache) {
        getClassLoader();
        DumpBlackboard();
        MaintenanceScreenJobController maintenanceController = new MaintenanceScreenJobController(this.maintenanceComponent.getMaintenanceManager(), serviceLogger);
        client = new WsClient(this, loggerFactory, serviceLocator, clientRegistration, jobCreator, jobCreator, jobManager, geoLocationManager,
                maintenanceController, new ClientStorageBase<ClientCommandBase>(50), sessionEventStorage, new ClientCommandFactory(LoggerFactory.RemoteClient));
        client.GetNewJobReceived().addListener(new Action1<NewJobArgs>() {
            @Override
            public void Handle(NewJobArgs newJobEventArgs) {
                String jobname = newJobEventArgs.Arguments.get("JobName");
                if (jobname != null)
                {
                    String message = String.format("[Jobs] Job: '%s' by User: '%s' received", jobname, newJobEventArgs.Arguments.get("UserName"));
                    srLogger.logEvent("RemoteClient", 6000, message);
                }
            }
        });
        client.GetStateChanged().addListener((r) -> {
            serviceLogger.Info("Client state changed.");
        if (client.GetIsConnectedToServer() && client.GetIsSklStateSynchronizationFinished())
            {
                serviceLogger.Info("Client state changed. Allow SKO start.");
                licenseChecker.Start();
            }
            else if (client.GetIsConnectionToServerFailed()) {
                serviceLogger.Info("Client state changed. Allow SKO start.");
                licenseChecker.Start();
            }
                }
            );
    }

    private void initFileSyncComponent() {
        SharedPreferences preferences = getSharedPreferences("FenbeVio", Context.MODE_PRIVATE);
        String guid = preferences.getString("guid", null);
        boolean validateServerCertificates = preferences.getBoolean("validateServerCertificate", false);

        if (guid != null) {
            ContextProvider contextProvider = new ContextProvider(this);
            webDavHelper = new WebDavHelper(contextProvider.getContext(), blackboardComponent.getManager(),
                    configurations, guid, validateServerCertificates);
            fileSyncComponent = new FileSyncComponent(loggerFactory, blackboardComponent.getManager(), scheduler,
                    webDavHelper, environment, eventBus, srLogger);
        }
    }

    @Override
    public void onCreate() {
        serviceLogger.Info("Starting service...");
        super.onCreate();

        ContextProvider contextProvider = new ContextProvider(this);
        environment = new Environment(environmentConfig, registration, new AppResourcesImpl(contextProvider),
                contextProvider.getContext(), new DefaultPackageInfoProvider(contextProvider));

        this.busPublisher = new EventBusPublisher(this, this.eventBus);

        this.timeSyncComponent.whenSynced(() -> {
            registerEvents();
            createAndInitComponents();
            subscribeToEvents();
            startServiceLoop();

            serviceLogger.Info("Service started");
            notifyServiceStarted();
        });
    }

    private void startServiceLoop() {
        statusHandler.add(new StatusEvent(StatusEvent.StatusEventType.Boot));
        statusHandler.add(new StatusEvent(StatusEvent.StatusEventType.MonitorOn));
        statusHandler.add(new StatusEvent(StatusEvent.StatusEventType.AppStarted, null));
        statusHandler.add(new StatusEvent(StatusEvent.StatusEventType.UserLogon, "Android"));
        statusHandler.add(new StatusEvent(StatusEvent.StatusEventType.UserUnlock, "Android"));
        Thread serviceLoop = new Thread(() -> {
            Looper.prepare();
            networkHandler = new Handler(Looper.myLooper());

            try {
                performanceComponent = new PerformanceComponent(this, jobCreator, scheduler,
                        networkHandler, appTracker, serviceLocator);
                client.Start();
            }
            catch (Throwable e)
            {
                serviceLogger.Error(e, "Exception in thread: " + e.getMessage());
            }
            Looper.loop();
        }, "Service loop");
        serviceLoop.start();
        // While the client is in contact with the server, the kiosk's FenbeVioWatchdog hears of it
        // twice a minute.
        scheduler.scheduleWithFixedDelay(() -> {
            if (client.GetIsConnectedToServer()) eventBus.post(new FenbeVioPing(this));
        }, 0, 30, TimeUnit.SECONDS);
    }

    private void subscribeToEvents() {
        busPublisher.registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        stopSelf();
                    }
                },
                new IntentFilter(Intent.ACTION_SHUTDOWN)
        );
        eventBus.register(appTracker);
        logEeventBus.register(logHandler);
        eventBus.register(statusHandler);
        eventBus.register(vncServer);
    }

    private void registerEvents() {
        busPublisher.registerStatusEvent(Intent.ACTION_SCREEN_OFF, StatusEvent.StatusEventType.UserIdle, "Android");
        busPublisher.registerStatusEvent(Intent.ACTION_SCREEN_OFF, StatusEvent.StatusEventType.MonitorOff, null);
        busPublisher.registerStatusEvent(Intent.ACTION_SCREEN_ON, StatusEvent.StatusEventType.MonitorOn, null);
        busPublisher.registerStatusEvent(Intent.ACTION_SCREEN_ON, StatusEvent.StatusEventType.UserIdleResumed, "Android");
    }

    @Override
    public void onDestroy() {
        serviceLogger.Info("Destroying...");
        if (statusHandler == null) {
            busPublisher.close();
            super.onDestroy();
            return;
        }
        eventBus.unregister(appTracker);

        busPublisher.close();

        statusHandler.add(new StatusEvent(StatusEvent.StatusEventType.UserLock, "Android"));
        statusHandler.add(new StatusEvent(StatusEvent.StatusEventType.UserLogoff, "Android"));
        for (Map.Entry<String,AppTracker.Status> entry : appTracker.getApps().entrySet()) {
            if (entry.getValue().getRunning()) {
                statusHandler.add(new StatusEvent(StatusEvent.StatusEventType.AppClosed, entry.getKey()));
                serviceLogger.Info("Application {0} is running. Added AppClosed event", entry.getKey());
            }
            else {
                serviceLogger.Info("Application {0} is not running. Skipped AppClosed event", entry.getKey());
            }
        }
        statusHandler.add(new StatusEvent(StatusEvent.StatusEventType.AppClosed, null));
        statusHandler.add(new StatusEvent(StatusEvent.StatusEventType.MonitorOff));
        statusHandler.add(new StatusEvent(StatusEvent.StatusEventType.Shutdown));
        if (applyMasterPasswordChanged != null) {
            blackboardManager.RemoveChangeHandler(applyMasterPasswordChanged);
        }
        applyMasterPasswordChanged = null;
        if (validateServerCertificateChanged != null) {
            blackboardManager.RemoveChangeHandler(validateServerCertificateChanged);
        }
        validateServerCertificateChanged = null;
        serviceLogger.Info("Sending status...");
        serviceLogger.Info("Sent status successfully: {0}.", statusHandler.sendStatus());
        networkHandler.post(() -> {
            logEeventBus.unregister(logHandler);
            eventBus.unregister(statusHandler);
            eventBus.unregister(vncServer);
            try {
                client.Stop().waitForCompletion();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            jobManager.close();
            if (geoLocationManager != null) geoLocationManager.close();
            siteCasterComponent.close();
            if (performanceComponent != null) performanceComponent.close();
            statisticComponent.close();
            statusHandler.close();
            vncServer.Close();
            sessionEventStorage.close();
            logHandler.close();
            appTracker.close();
            wmiComponent.close();
            screenshotComponent.close();
            if (fileSyncComponent != null) {
                fileSyncComponent.close();
                webDavHelper.close();
            }

            maintenanceComponent.dispose();

            if (blackboardComponent != null) {
                blackboardComponent.close();
            }
            scheduler.shutdown();
            networkHandler.getLooper().quit();
        });

        super.onDestroy();
    }
}

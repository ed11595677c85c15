/*
 * Manages a client's link to a server over a secure WebSocket and the work that runs over it.
 * Start sets a cancellation source and runs a background loop that waits, checks that the needed
 * services exist in the service locator, builds a full processor with its data sources, and opens
 * the main connection; Stop cancels that loop and disposes the connection. Events from the main
 * connection set the connected, failed and synchronized flags and fire StateChanged, and they can
 * clear the registration, delete the license file or restart the client. While the client is not
 * running, important session events are sent over a short-lived light connection instead. The
 * package-level static methods give other classes in the package direct access to the private
 * state.
 */
package com.lanraria.fenbevio.client;

import strings.StringUtils;

import android.content.Context;
import android.content.Intent;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.lanraria.fenbevio.AppTracker;
import com.lanraria.fenbevio.GeoLocationManager;
import com.lanraria.fenbevio.RemoteLogHandler;
import com.lanraria.fenbevio.FenbeVioService;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.client.commands.ConfigJobsClientCommand;
import com.lanraria.fenbevio.client.commands.PerformanceDataDefinitionClientCommand;
import com.lanraria.fenbevio.datasource.BlackboardDataSource;
import com.lanraria.fenbevio.datasource.CheckJobsDataSource;
import com.lanraria.fenbevio.datasource.CommandsDataSource;
import com.lanraria.fenbevio.datasource.LicenseDataSource;
import com.lanraria.fenbevio.datasource.MachineLogsDataSource;
import com.lanraria.fenbevio.datasource.MachineLogsDataSourceSettings;
import com.lanraria.fenbevio.datasource.OneCommandSyncDataSource;
import com.lanraria.fenbevio.datasource.PerformanceSystemDataSource;
import com.lanraria.fenbevio.datasource.SessionEventsDataSource;
import com.lanraria.fenbevio.datasource.StatisticDataSource;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.jobs.ApplicationListCommand;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.jobs.ClientJobCreators;
import com.lanraria.fenbevio.jobs.DownloadLicenseJobCreator;
import com.lanraria.fenbevio.jobs.IClientJob;
import com.lanraria.fenbevio.jobs.IClientJobCreator;
import com.lanraria.fenbevio.jobs.IClientJobManager;
import com.lanraria.fenbevio.jobs.MachineInfoCommand;
import com.lanraria.fenbevio.jobs.MachineInfoResult;
import com.lanraria.fenbevio.net.IDisposable;
import com.lanraria.fenbevio.net.TaskTools;
import com.lanraria.fenbevio.net.datasource.DataSourceProcessedEventArgs;
import com.lanraria.fenbevio.net.datasource.IDataSourceT;
import com.lanraria.fenbevio.net.jsonrpc.ErrorType;
import com.lanraria.fenbevio.net.jsonrpc.JsonRpcTargetException;
import com.lanraria.fenbevio.net.jsonrpc.RpcProcessorBase;
import com.lanraria.fenbevio.net.security.ConnectingFailedReason;
import com.lanraria.fenbevio.net.security.CredentialsHelper;
import com.lanraria.fenbevio.net.security.ICredentials;
import com.lanraria.fenbevio.net.security.MessageContext;
import com.lanraria.fenbevio.net.security.SecurityContext;
import com.lanraria.fenbevio.performance.PerformanceMonitor;
import com.lanraria.fenbevio.serialization.JsonTextSerializer;
import com.lanraria.fenbevio.statistic.StatisticManager;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import org.joda.time.Duration;

import app.fenbevio.util.RemoteServiceLauncher;

import functional.Action0;
import functional.Action1;
import functional.Action2;
import functional.Function0;
import functional.Function1;
import functional.Function2;
import functional.Holder;
import functional.Notifier1;
import functional.Notifier2;

import events.StatusEvent;

import validation.ArgumentChecks;

public class WsClient implements IClient, IDisposable
{
    private static boolean mb_ModemAutoDialFailed;
    private static final Duration defaultConnectionInterval = Duration.standardMinutes(2);
    private static final Duration exponentialBackoffEnd = Duration.standardMinutes(20);

    /**
     * Given to the license data source's ForceDataExchange each time the server connection comes
     * up and after each successful MachineInfoResult, so a license exchange is asked for within
     * this window.
     */
    private static final Duration UpdateLicenseOnReconnectTime = Duration.standardMinutes(3);

    /**
     * These names are removed from the job creator's supported list before the configureJobs
     * command is built. List.remove drops only the first match of each name.
     */
    private static final String[] notSupportedJobs = new String[] { "PerformanceDataV2", "LogFile", "StatsData" };

    /**
     * Execution timeout for the OneCommandSyncDataSource that every light connection and the main
     * connection creates.
     */
    private static final Duration OneCommandDsExecutionTimeout = Duration.standardMinutes(3);

    /**
     * Its token goes to light connections: session-event sends and registration. It is cancelled
     * and closed only in Dispose, so Stop does not end those connections.
     */
    private CancellationTokenSource closeAllCts = new CancellationTokenSource();

    private Context context;
    private final ClientRegistration clientRegistration;
    private ClientStorageBase<ClientCommandBase> commandStorage;
    private final SessionEventStorage sessionEventStorage;
    private final IClientCommandFactory commandFactory;
    private final ILoggerFactory logFactory;
    private final ILogger Log;
    private final DownloadLicenseJobCreator downloadLicenseJobCreator;
    private final ClientJobCreators proxyClientJobCreator;
    private final IMaintenanceScreenJobController maintenanceScreenManager;
    private GeoLocationManager geoLocationManager;
    private final ServiceLocator serviceLocator;
    /**
     * A non-null value is what IsRunning reports as running. Start creates it and Stop cancels it,
     * closes it and sets it to null. Its token cancels the start loop and is passed to the main
     * connection's one-command data source.
     */
    private CancellationTokenSource mainConnectionCts;
    /**
     * The one live main connection. The start loop runs only while this is null.
     * CloseMainConnectionAsync sets it to null before disposing the old connection.
     */
    private ClientConnection mainConnection;
    /**
     * Replaced by a new instance each time data sources are built for the main connection, and
     * null before the first build. That is why the connect and failure handlers check it before
     * use.
     */
    private LicenseDataSource licenseDataSource;
    /**
     * Set by SetUserState from session events. The full processor reads it through the
     * userIdleChecker function.
     */
    private boolean userIdle;
    /**
     * Attached to the main connection's WebSocket ConnectingFailedAsync event in the start loop
     * and removed again in CloseMainConnectionAsync.
     */
    private Action2<ConnectingFailedReason, String> WebSocketClient_ConnectingFailedHandlerAsync = new Action2<ConnectingFailedReason, String>() {
        @Override
        public void Handle(ConnectingFailedReason reason, String message) {
            // Registration is wiped only for NotFound when the server message contains the given
            // text. A NotFound without that text, or with a null message, falls to the last branch
            // and only logs.
            if (reason == ConnectingFailedReason.NotFound
                    && message != null && message.contains("Machine was ")) {
                // Machine doesn't exists on the server anymore. Cleanup local files and stop services.
                WsClient.this.clientRegistration.RemoveRegistrationData();
                WsClient.this.DeleteLicenseFile();
                WsClient.this.context.stopService(new Intent(WsClient.this.context, FenbeVioService.class));
                RemoteServiceLauncher.stopAllServices(WsClient.this.context);

                Log.Error("Server did not recognize client machine, registration data was removed. " + message);
            } else if (reason == ConnectingFailedReason.NotServiced) {
                // Client is not serviced. Request a new license and delete the license file.
                ForceNewLicenseDownload();
                DeleteLicenseFile();

                Log.Info("Client is not serviced, cleaning up. Reason: {0}.", reason);
            } else {
                Log.Info("Connection aborted, doing nothing. Reason: {0}.", reason);
            }

            // All three branches reach this point, so even a plain abort marks the link as failed
            // and tells StateChanged listeners.
            isConnectionToServerFailed = true;
            isConnectedToServer = false;

            StateChanged.fire(WsClient.this);
        }
    };
    /**
     * Attached to the WebSocket Connected event of the main connection. It clears the failure flag
     * set by the failure handler and asks for a license exchange within
     * UpdateLicenseOnReconnectTime.
     */
    private Action0 WebSocketClient_Connected = new Action0() {
        @Override
        public void Handle() {
            Log.Info("Connected to the server.");

            isConnectionToServerFailed = false;
            isConnectedToServer = true;

            if (licenseDataSource != null) licenseDataSource.ForceDataExchange(UpdateLicenseOnReconnectTime);
            StateChanged.fire(WsClient.this);
        }
    };

    /**
     * Handler for `DataSourceProcessedAsync` event.
     */
    private Function1<DataSourceProcessedEventArgs, Task> DataSourceProcessedHandlerAsync = new Function1<DataSourceProcessedEventArgs, Task>() {
        // Runs after each data source on the main connection is processed. It returns an already
        // completed task, so data-source processing never waits for the restart it may start.
        @Override
        public Task Handle(final DataSourceProcessedEventArgs args) {
            if (args.GetFailed() && args.GetException() instanceof JsonRpcTargetException) {
                JsonRpcTargetException ex = (JsonRpcTargetException) args.GetException();

                // Only these two JSON-RPC error codes restart the client. Other failures, and
                // failures that are not JsonRpcTargetException, are ignored here.
                if (ex.JsonRpcErrorCode == ErrorType.MachineNotServiced || ex.JsonRpcErrorCode == ErrorType.MachineNotAuthenticated) {
                    // Machine is not serviced or authenticated any more. Restart the client.
                    Log.Info("Machine is not serviced or authorized any more ({0}). Restart the client.", ex.JsonRpcErrorCode);
                    // The restart runs on a background thread as Stop, then Start. The first
                    // continueWith logs a stop failure and returns null, so Start still runs. Stop
                    // disposes the connection whose processor raised this event, and the handler
                    // does not wait for that.
                    Task.callInBackground(() -> {
                        return Stop()
                            .continueWith(stopTask -> {
                                if (stopTask.isFaulted())
                                    Log.Warn(stopTask.getError(), "Failed to stop the client during restart. Exception: {0}", stopTask.getError().getMessage());
                                return null;
                            })
                            .continueWithTask(stoppedTask -> {
                                return Start();
                            })
                            .continueWith(startTask -> {
                                if (startTask.isFaulted()){
                                    Log.Warn(startTask.getError(), "Failed to start the client during restart. Exception: {0}", startTask.getError().getMessage());
                                }
                                return null;
                            });
                    });
                }
            } else if (!args.GetFailed() && args.GetResponseData() instanceof MachineInfoResult) {
                // A successful machine-info response triggers a license exchange.
                // licenseDataSource has been set at this point, because this handler is attached
                // only after the data sources are built.
                licenseDataSource.ForceDataExchange(UpdateLicenseOnReconnectTime);
            }

            return Task.forResult(null);
        }
    };

    /**
     * Any change type counts. Once the flag is true, this class does not set it back to false
     * except through setSklStateSynchronizationFinished.
     */
    private Action1<LicenseDataSource.LicenseChangeType> LicenseDataSource_LicenseChanged = new Action1<LicenseDataSource.LicenseChangeType>() {
        @Override
        public void Handle(LicenseDataSource.LicenseChangeType type) {
            isSklStateSynchronizationFinished = true;
            StateChanged.fire(WsClient.this);
        }
    };

    /**
     * Events exposed through the IClient getters. StateChanged fires after each flag change made
     * by the handlers above.
     */
    private final Notifier1<IClient> StateChanged = new Notifier1<IClient>();
    private final Notifier1<IClient> Disconnected = new Notifier1<IClient>();

    private final Notifier2<IClient, ClientRegistration> Connected = new Notifier2<IClient, ClientRegistration>();
    private final Notifier1<NewJobArgs> NewJobReceived = new Notifier1<NewJobArgs>();

    private IClientJobCreator mk_JobCreator;
    private IClientJobManager mk_JobManager;

    /**
     * Read through GetIsConnectionToServerFailed, GetIsConnectedToServer and
     * GetIsSklStateSynchronizationFinished. They are written by the handlers and by the static
     * setters.
     */
    private boolean isConnectionToServerFailed = false;
    private boolean isConnectedToServer = false;
    private boolean isSklStateSynchronizationFinished = false;

    /**
     * UserIdle sets the flag and UserIdleResumed clears it. Any other event type leaves it as it
     * is. For example, with userIdle true and some other event, true & (type != UserIdleResumed)
     * stays true.
     */
    private void SetUserState(StatusEvent.StatusEventType eventType) {
        if (eventType == StatusEvent.StatusEventType.UserIdle) {
            if (!userIdle) {
                userIdle = true;
            }
        } else {
            // Only UserIdleResumed implies that the user is not idle any more.
            userIdle &= eventType != StatusEvent.StatusEventType.UserIdleResumed;
        }
    }

    /**
     * Sends important session events to the server over a temporary connection while the client is not running.
     */
    private Action2<Object, Holder<StatusEvent>> OnNewEventAsync = new Action2<Object, Holder<StatusEvent>>() {
        @Override
        public void Handle(Object sender, Holder<StatusEvent> eventHolder) {
            // Every event updates the idle state, including events that are not sent from here.
            StatusEvent statusEvent = eventHolder.value;
            SetUserState(statusEvent.getType());

            // Do only send important events if client is not running.
            if (!statusEvent.isImportant() || !clientRegistration.IsRegistered() || IsRunning())
                return;

            Log.Debug("Important session command \"{0}\" to send. Create a new client for this task.", statusEvent);
            // Create a client now to send these events immediately.
            TaskCompletionSource completedEvent = new TaskCompletionSource();
            Function1<DataSourceProcessedEventArgs, Task> sessionEventsProcessedHandler = new Function1<DataSourceProcessedEventArgs, Task>() {
                @Override
                public Task Handle(DataSourceProcessedEventArgs args) {
                    // Other data sources on this connection are ignored.
                    if (!(args.GetSource() instanceof SessionEventsDataSource))
                        return Task.forResult(null);

                    if (!((SessionEventsDataSource) args.GetSource()).HasData())
                        completedEvent.trySetResult(null);

                    if (args.GetFailed()) {
                        completedEvent.trySetError(args.GetException());
                    }
                    return Task.forResult(null);
                }
            };

            ICredentials credentials = CredentialsHelper.CreateMachineNetworkCredentials(clientRegistration.MachineGuid, clientRegistration.RegistrationToken);

            // A new SessionEventsDataSource over the same shared event storage. It sends
            // everything queued there, not only this event.
            IDataSourceT eventSource = getSystemEventSourceStatic(WsClient.this);

            List list = new ArrayList(2);
            list.add(eventSource);

            // The light connection uses closeAllCts, so only Dispose cancels it, not Stop.
            Task result = getBaseLightConnectionStatic(WsClient.this, clientRegistration, credentials, closeAllCts.getToken(), list)
                    .continueWithTask(connectionTask -> {
                        // A faulted or cancelled open has no connection result. That task is
                        // passed through unchanged, and the continueWith below logs it.
                        if (connectionTask.getResult() == null) return connectionTask;

                        ((ClientConnection) connectionTask.getResult()).Processor.GetDataSourceProcessor().DataSourceProcessedAsync.addListener(sessionEventsProcessedHandler);
                        // Waits up to 30 seconds for the send to finish. After that the listener
                        // is removed and the connection is disposed, whatever the outcome.
                        return TaskTools.WithTimeout(completedEvent.getTask(), Duration.standardSeconds(30)).continueWithTask(timeoutTask -> {
                                ((ClientConnection) connectionTask.getResult()).Processor.GetDataSourceProcessor().DataSourceProcessedAsync.removeListener(sessionEventsProcessedHandler);
                                return ((IClientCommandSender) connectionTask.getResult()).DisposeAsync().continueWithTask(disposeTask -> {
                                    // If the wait ended without completion and events are still
                                    // queued, the send counts as timed out and is logged as a
                                    // warning. Otherwise completion is forced so the chain ends
                                    // successfully.
                                    if (!completedEvent.getTask().isCompleted() && eventSource.HasData())
                                        throw new TimeoutException();
                                    completedEvent.trySetResult(null);
                                    return completedEvent.getTask();
                                });
                            }
                    );
                    })
                    .continueWith(sendTask -> {
                        if (sendTask.isFaulted())
                            Log.Warn(sendTask.getError(), "Unable to send session command \"{0}\". Exception: {1}", eventHolder.value, sendTask.getError().getMessage());
                        else
                            Log.Debug("Session command '{0}' sent...", eventHolder.value);
                        return null;
                    });

            // The chain is already running. This background call only waits for it, so Handle
            // returns to the storage's ItemAdded notifier at once.
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws InterruptedException {
                    result.waitForCompletion();
                    return null;
                }
            });

        }
    };

    /**
     * Ctor
     */
    public WsClient(Context context,
                    ILoggerFactory logFactory,
                    ServiceLocator serviceLocator,
                    ClientRegistration clientRegistration,
                    ClientJobCreators proxyClientJobCreator,
                    IClientJobCreator mk_JobCreator,
                    IClientJobManager mk_JobManager,
                    GeoLocationManager geoLocationManager,
                    IMaintenanceScreenJobController maintenanceScreenManager,
                    ClientStorageBase<ClientCommandBase> commandStorage,
                    SessionEventStorage sessionEventStorage,
                    IClientCommandFactory commandFactory) {
        // Context, job creator, job manager, maintenance screen manager, geo location manager and
        // command storage are not checked. Paths that use them assume non-null values.
        ArgumentChecks.notNull(logFactory, "loggerFactory");
        ArgumentChecks.notNull(serviceLocator, "serviceLocator");
        ArgumentChecks.notNull(clientRegistration, "clientRegistration");
        ArgumentChecks.notNull(commandFactory, "commandFactory");
        ArgumentChecks.notNull(sessionEventStorage, "sessionEventStorage");
        ArgumentChecks.notNull(proxyClientJobCreator, "proxyClientJobCreator");

        this.context = context;
        this.mk_JobCreator = mk_JobCreator;
        this.mk_JobManager = mk_JobManager;
        this.maintenanceScreenManager = maintenanceScreenManager;
        this.clientRegistration = clientRegistration;
        this.commandStorage = commandStorage;
        this.sessionEventStorage = sessionEventStorage;
        // Subscribed for the lifetime of this object and removed in Dispose.
        this.sessionEventStorage.ItemAdded.addListener(OnNewEventAsync);
        this.commandFactory = commandFactory;
        this.logFactory = logFactory;
        Log = this.logFactory.Create("RemoteClient.WebSockets.Client");
        this.geoLocationManager = geoLocationManager;

        this.serviceLocator = serviceLocator;

        this.downloadLicenseJobCreator = new DownloadLicenseJobCreator();
        this.proxyClientJobCreator = proxyClientJobCreator;

        // The download-license creator joins the shared proxy creator here and is removed in
        // Dispose. Its license data source is replaced each time main-connection data sources are
        // built.
        this.proxyClientJobCreator.add(this.downloadLicenseJobCreator);

    }

    //region private member functions
    private Task CloseMainConnectionAsync() {
        // The field is cleared first, so the start loop and later calls see no connection even
        // while disposal is still running. Handlers are detached before Dispose so the old
        // connection cannot change flags afterwards. licenseDataSource itself is kept.
        ClientConnection mConnection = mainConnection;
        mainConnection = null;

        if (mConnection != null) {
            mConnection.Processor.GetWebSocketClient().ConnectingFailedAsync.removeListener(WebSocketClient_ConnectingFailedHandlerAsync);
            mConnection.Processor.GetWebSocketClient().Connected.removeListener(WebSocketClient_Connected);
            mConnection.Processor.GetDataSourceProcessor().DataSourceProcessedAsync.removeListener(DataSourceProcessedHandlerAsync);
            if (licenseDataSource != null) {
                licenseDataSource.LicenseChanged.removeListener(LicenseDataSource_LicenseChanged);
            }
            WsClient client = this;
            // Disconnected fires only if disposal succeeds. A failed disposal returns the faulted
            // task without firing it. With no connection, a completed task is returned and nothing
            // fires.
            return mConnection.DisposeAsync().onSuccess(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> disposeTask) throws Exception {
                    client.Disconnected.fire(client);
                    client.Log.Info("Main connection closed.");
                    return null;
                }
            });
        }

        return Task.forResult(null);
    }

    private LicenseDataSource CreateLicenseDataSource() {
        LicenseDataSource dataSource = new LicenseDataSource(context,logFactory);
        dataSource.LicenseChanged.addListener(LicenseDataSource_LicenseChanged);

        return dataSource;
    }
    private void DeleteLicenseFile(){
        // The file is license.xml in the app's files directory. A missing file is a no-op, and a
        // failed delete is only traced.
        File licFile = new File(context.getFilesDir(),"license.xml");
        if(licFile.exists()) {
            if (!licFile.delete()) {
                Log.Trace("Failed to remove a file {0}. ", context.getFilesDir());
            }
        }
    }
    private void ForceNewLicenseDownload(){
        if(licenseDataSource != null){
            licenseDataSource.ForceDataExchange();
        }
    }
    /**
     * Builds a light connection for single commands. The extra data source list may be null, as in
     * registration. On a failed or cancelled open, the connection is disposed first, then the
     * cancellation or original error is rethrown, so callers get a faulted or cancelled task and
     * no connection. On success the result is the connection.
     */
    private Task<IClientCommandSender> GetBaseLightConnectionAsync(IServerConnectionData connectionData
            , ICredentials credentials
            , CancellationToken cancellationToken
            , List<IDataSourceT<ClientCommandData, ClientCommandResult>> list) {

        ClientProcessor processor = GetClientLightProcessor(connectionData, credentials);
        OneCommandSyncDataSource oneCommandDS = new OneCommandSyncDataSource(logFactory, OneCommandDsExecutionTimeout, cancellationToken);

        ClientConnection connection = new ClientConnection(logFactory, oneCommandDS, processor, commandFactory, list);

        return connection.OpenAsync().continueWithTask((Continuation) openTask -> {
            if (openTask.isFaulted() || openTask.isCancelled()) {
                return connection.DisposeAsync().continueWith((Continuation<Void, Object>) disposeTask -> {
                    if (openTask.isCancelled()) throw new CancellationException();
                    throw openTask.getError();
                });
            }
            return Task.forResult(connection);
        });
    }

    /**
     * Creates processor object without full functional capabilities, just for some single commands.
     */
    private ClientProcessor GetClientLightProcessor(IServerConnectionData connectionData, ICredentials credentials) {
        ArgumentChecks.notNull(connectionData, "connectionData");
        ArgumentChecks.notNull(credentials, "credentials");

        String serverHostNameOrIp = connectionData.GetHostOrIpAddress();
        int port = connectionData.GetPort();
        boolean validateCertificate = connectionData.GetValidateServerCertificate();
        URI uri = null;
        try {
            uri =  new URI("wss://" + serverHostNameOrIp + ":" + port + "/SrsService/wscp/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        Function0 userIdleChecker = new Function0<Boolean>() {
            @Override
            public Boolean Handle() {
                return userIdle;
            }
        };

        // No job creator or job manager is given, so this processor has no client job handling.
        ClientExecutionContext exeCtx = new ClientExecutionContext(logFactory, null, null);
        return new ClientProcessor(logFactory, uri, validateCertificate, credentials, exeCtx);
    }

    /**
     * Creates processor object - configures a connection to the server.
     */
    private ClientFullProcessor GetClientProcessor(IServerConnectionData connectionData, ICredentials credentials) {
        ArgumentChecks.notNull(connectionData, "connectionData");
        ArgumentChecks.notNull(credentials, "credentials");

        String serverHostNameOrIp = connectionData.GetHostOrIpAddress();
        int port = connectionData.GetPort();
        boolean validateCertificate = connectionData.GetValidateServerCertificate();
        URI uri = null;
        try {
            uri =  new URI("wss://" + serverHostNameOrIp + ":" + port + "/SrsService/wscp/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        Function0 userIdleChecker = new Function0<Boolean>() {
            @Override
            public Boolean Handle() {
                return userIdle;
            }
        };

        // Unlike the light processor, this one gets the job creator and manager, geo location,
        // maintenance screen control and the idle checker.
        ClientExecutionContext exeCtx = new ClientExecutionContext(logFactory, mk_JobCreator, mk_JobManager);
        return new ClientFullProcessor(logFactory, uri, validateCertificate, credentials, geoLocationManager, maintenanceScreenManager, userIdleChecker, exeCtx);
    }

    private Task<List<IDataSourceT<ClientCommandData, ClientCommandResult>>> GetDataSourcesForMainConnectionAsync() {
        // Each build replaces the license data source and hands it to the download-license job
        // creator. Both then refer to the same instance.
        licenseDataSource = CreateLicenseDataSource();
        downloadLicenseJobCreator.SetLicenseDataSource(licenseDataSource);

        List<IDataSourceT<ClientCommandData, ClientCommandResult>> list = new ArrayList<IDataSourceT<ClientCommandData, ClientCommandResult>>();

        //region Setups datasources
        list.add(licenseDataSource);

        // Fixed order: license, commands, session events. The optional blackboard, machine logs,
        // performance and statistics sources follow, and check-jobs is always last.
        list.add(new CommandsDataSource(logFactory, commandStorage));
        list.add(GetSystemEventSource());

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and remove
        // on it would throw.
        List jobs = new ArrayList(Arrays.asList(mk_JobCreator.GetSupportedJobs()));

        for (String njob : notSupportedJobs) {
            jobs.remove(njob);
        }

        // Add configuration data source to configure the jobs running on the client.

        if (!commandStorage.Any(x -> StringUtils.equals(x.Name, "configureJobs"))) {
            commandStorage.Enqueue(new ConfigJobsClientCommand((String[]) jobs.toArray(new String[0])));
        }

        if (!commandStorage.Any(x -> StringUtils.equals(x.Name, "updateApplicationList"))) {
            commandStorage.Enqueue(new ApplicationListCommand(serviceLocator.Find(Context.class)));
        }

        if (!commandStorage.Any(x -> StringUtils.equals(x.Name, "sendMachineInfo"))) {
            commandStorage.Enqueue(new MachineInfoCommand(serviceLocator.Find(Context.class), clientRegistration));
        }

        if (!commandStorage.Any(x -> StringUtils.equals(x.Name, "getPerformanceDataDefinition"))) {
            commandStorage.Enqueue(new PerformanceDataDefinitionClientCommand(serviceLocator.Find(PerformanceMonitor.class), serviceLocator.Find(AppTracker.class)));
        }

        //add blackboard and blackboard logs
        BlackboardManagerInterface bmi = serviceLocator.Find(BlackboardManagerInterface.class);
        // The machine-logs source needs both the blackboard manager and the remote log handler.
        // Without the blackboard, neither is added.
        if (bmi != null) {
            list.add(new BlackboardDataSource(logFactory, bmi));
            RemoteLogHandler remoteLogHandler = serviceLocator.Find(RemoteLogHandler.class);
            if (remoteLogHandler != null) {
                list.add(new MachineLogsDataSource(logFactory, remoteLogHandler, new MachineLogsDataSourceSettings(bmi, JsonTextSerializer.CreateDefault())));
            }
        }

        //add performance data source if service is running
        PerformanceMonitor performanceMonitor = serviceLocator.Find(PerformanceMonitor.class);
        if (performanceMonitor != null) {
            list.add(new PerformanceSystemDataSource(logFactory, performanceMonitor));
        }

        //add statistics data source if service is running
        StatisticManager statisticManager = serviceLocator.Find(StatisticManager.class);
        if (statisticManager != null) {
            list.add(new StatisticDataSource(logFactory, statisticManager));
        }

        list.add(new CheckJobsDataSource(context, logFactory));
        //endregion

        return Task.forResult(list);
    }

    private Task<ClientConnection> GetMainConnectionAsync(IServerConnectionData connectionData, ICredentials credentials) {
        // The build runs inside a continuation, so an exception thrown while making the processor
        // or data sources becomes a faulted task. The start loop catches that and retries.
        return Task.forResult(null)
            .continueWithTask(task -> {
                    ClientFullProcessor processor = GetClientProcessor(connectionData, credentials);
                    // Register the supported RPC targets on the Json RPC server.
                    Map<String, Function2<SecurityContext, MessageContext, RpcProcessorBase>> rpcProcessors = GetRpcProcessors();
                    // GetRpcProcessors returns an empty map, so this loop adds no targets.
                    for (Map.Entry<String, Function2<SecurityContext, MessageContext, RpcProcessorBase>> rpcProcessor : rpcProcessors.entrySet()) {
                        processor.GetJsonRpcTarget().Add(rpcProcessor.getKey(), rpcProcessor.getValue());
                    }

                    // Reads mainConnectionCts, so it must run while the client is running, between
                    // Start and Stop.
                    OneCommandSyncDataSource oneCommandDS = new OneCommandSyncDataSource(logFactory, OneCommandDsExecutionTimeout, mainConnectionCts.getToken());

                    // Forward "NewJob" event from the server job executor.
                    processor.GetServerJobExecutor().NewJobReceived.addListener(new Action1<IClientJob>() {
                        @Override
                        public void Handle(IClientJob job) {
                            NewJobReceived.fire(new NewJobArgs(job.GetName(), job.GetArguments()));
                        }
                    });

                    // The connection is only constructed here. The start loop attaches handlers
                    // and calls StartAsync.
                    return GetDataSourcesForMainConnectionAsync()
                        .onSuccess(new Continuation<List<IDataSourceT<ClientCommandData, ClientCommandResult>>, ClientConnection>() {
                            @Override
                            public ClientConnection then(Task<List<IDataSourceT<ClientCommandData, ClientCommandResult>>> dataSourcesTask) throws Exception {
                                ClientConnection clientConnection = new ClientConnection(logFactory, oneCommandDS, processor, commandFactory, dataSourcesTask.getResult());
                                return clientConnection;
                            }
                        });
                }
            );
    }

    /**
     * Returns the RPC processors that are supported by the client.
     */
    private static Map<String, Function2<SecurityContext, MessageContext, RpcProcessorBase>> GetRpcProcessors() {
        // Keys are the target names passed to GetJsonRpcTarget().Add. Values build a processor per
        // security and message context.
        Map<String, Function2<SecurityContext, MessageContext, RpcProcessorBase>> processors = new HashMap<>();

        return processors;
    }

    private IDataSourceT<ClientCommandData, ClientCommandResult> GetSystemEventSource() {
        // Each call creates a new source, so the main connection and each light connection use
        // separate instances over the same storage.
        return new SessionEventsDataSource(logFactory, this.sessionEventStorage);
    }

    private boolean IsReadyForMainConnection() {
        // The main connection waits until all four services are registered in the service locator.
        PerformanceMonitor performanceMonitor = serviceLocator.Find(PerformanceMonitor.class);
        StatisticManager statisticManager = serviceLocator.Find(StatisticManager.class);
        AppTracker appTracker = serviceLocator.Find(AppTracker.class);

        BlackboardManagerInterface blackboardManager = serviceLocator.Find(BlackboardManagerInterface.class);

        return performanceMonitor != null && statisticManager != null && appTracker != null && blackboardManager != null;

    }

    private void OnNewJob(IClientJob newJob) {
        // Forwards the job to NewJobReceived in the same form as the server job forwarding in
        // GetMainConnectionAsync.
        ArgumentChecks.notNull(newJob, "newJob");

        NewJobReceived.fire(new NewJobArgs(newJob.GetName(), newJob.GetArguments()));
    }

    private Task StartMainConnectionAsync(final CancellationToken stopToken) {

        WsClient client = this;
        // An unregistered client returns at once. Start has already set mainConnectionCts, so
        // IsRunning stays true until Stop.
        if (!clientRegistration.IsRegistered()) {
            Log.Debug("Client is not registered. Leaving starting thread.");
            return Task.forResult(null);
        }


        // Wait time in milliseconds before the next connection attempt.
        final Capture<Integer> startWaitTimeMs = new Capture<>(100);

        String registrationStatus;
        if (clientRegistration.IsRegistered())
            registrationStatus = MessageFormat.format("registered at {0}:{1} with GUID {2}", clientRegistration.ServerName, clientRegistration.Port, clientRegistration.MachineGuid);
        else
            registrationStatus = "not registered at a server";

        Log.Info("Client started: {0}.", registrationStatus);


        return Task.forResult(null)
            .continueWhile(() -> {
                // Precondition for "while".
                return !stopToken.isCancellationRequested() && mainConnection == null;
            },
            new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {
                    // A delay cancelled by Stop gives a cancelled task. The continueWith at the
                    // end turns that into a normal result, and the loop condition then sees the
                    // token and exits.
                    return Task.delay(startWaitTimeMs.get(), stopToken)
                        .continueWithTask(delayTask -> {
                            if (delayTask.isCancelled())
                                return delayTask;

                            if (mainConnection != null || !isReadyForMainConnectionStatic(client)) {
                                // Double the time, until a maximum.
                                startWaitTimeMs.set(Math.min(5000, startWaitTimeMs.get() * 2));
                                return Task.forResult(null);
                            }

                            ICredentials credentials = CredentialsHelper.CreateMachineNetworkCredentials(clientRegistration.MachineGuid, clientRegistration.RegistrationToken);

                            return getMainConnectionStatic(client, clientRegistration, credentials)
                                .onSuccessTask(connectionTask -> {
                                    // Stored before StartAsync, so the loop stops after this pass.
                                    // Handlers are attached before starting so the first connect
                                    // or failure events reach them.
                                    mainConnection = (ClientConnection) connectionTask.getResult();
                                    mainConnection.Processor.GetWebSocketClient().ConnectingFailedAsync.addListener(WebSocketClient_ConnectingFailedHandlerAsync);
                                    mainConnection.Processor.GetWebSocketClient().Connected.addListener(WebSocketClient_Connected);
                                    mainConnection.Processor.GetDataSourceProcessor().DataSourceProcessedAsync.addListener(DataSourceProcessedHandlerAsync);

                                    // Stop arrived while the connection was being built, so it is
                                    // closed instead of started.
                                    if (stopToken.isCancellationRequested())
                                        return closeMainConnectionStatic(client);

                                    // Connected fires only after StartAsync succeeds.
                                    return mainConnection.StartAsync().onSuccessTask(startTask -> {
                                        Connected.fire(client, clientRegistration);
                                        Log.Info("Main connection started. Leaving starting thread.");
                                        return startTask;
                                    });
                                })
                                .continueWithTask(startedTask -> {
                                    // Success and cancellation pass through. A fault is logged,
                                    // the next wait becomes 60 seconds, and the connection is
                                    // closed, which sets mainConnection back to null so the loop
                                    // tries again.
                                    if (startedTask.isCancelled() || !startedTask.isFaulted())
                                        return startedTask;

                                    Throwable e = startedTask.getError();
                                    Log.Warn(e, "Failed starting the main connection. Exception: {0}", e.getMessage());
                                    startWaitTimeMs.set(60000);
                                    return closeMainConnectionStatic(client);
                                });
                        })
                        .continueWith(new Continuation<Void, Void>() {
                            @Override
                            public Void then(Task<Void> loopTask) throws Exception {
                                Log.Info("Starting thread finished.");
                                return null;
                            }
                        });
                }
            });
    }
    //endregion

    //region interface functions static
    static Task closeMainConnectionStatic(WsClient client){

        // The static methods in this region forward directly to the given instance's private
        // members, with no checks or events of their own.
        return client.CloseMainConnectionAsync();
    }
    static void deleteLicenseFileStatic(WsClient client){

        client.DeleteLicenseFile();
    }
    static void forceNewLicenseDownloadStatic(WsClient client){

        client.ForceNewLicenseDownload();
    }
    static Task getBaseLightConnectionStatic(WsClient client
            , IServerConnectionData conData
            , ICredentials credentials
            , CancellationToken cancellationToken
            , List list){

        return client.GetBaseLightConnectionAsync(conData, credentials, cancellationToken, list);
    }
    static Task getMainConnectionStatic(WsClient client, IServerConnectionData connectionData, ICredentials credentials){
        return client.GetMainConnectionAsync(connectionData, credentials);
    }
    static Duration getUpdateLicenseOnReconnectTime(){

        return UpdateLicenseOnReconnectTime;
    }
    static ClientConnection getMainConnection(WsClient client){

        return client.mainConnection;
    }
    static CancellationTokenSource getMainConnectionCts(WsClient client){

        return client.mainConnectionCts;
    }
    static Context getContext(WsClient client){

        return client.context;
    }
    static Notifier2 getConnectedEvent(WsClient client){

        return client.Connected;
    }
    static Notifier1 getNewJobReceivedEvent(WsClient client){

        return client.NewJobReceived;
    }
    static Notifier1 getStateChangedEvent(WsClient client){

        return client.StateChanged;
    }

    static void setConnectionToServerFailed(WsClient client, boolean val){

        // These setters write flags without firing StateChanged. Callers must fire it through
        // getStateChangedEvent if listeners need to see the change.
        client.isConnectionToServerFailed = val;
    }

    static void setConnectedToServer(WsClient client, boolean val){

        client.isConnectedToServer = val;
    }

    static void setSklStateSynchronizationFinished(WsClient client, boolean val){

        client.isSklStateSynchronizationFinished = val;
    }

    static boolean isReadyForMainConnectionStatic(WsClient client){

        return client.IsReadyForMainConnection();
    }

    static void setMainConnection(WsClient client, ClientConnection connection) {

        // Setting the connection here attaches none of the handlers that the start loop adds.
        client.mainConnection = connection;
    }

    static void setUserStateStatic(WsClient client, StatusEvent.StatusEventType eventType) {

        client.SetUserState(eventType);
    }

    static Task startMainConnectionStatic(WsClient client, CancellationToken ctToken){

        return client.StartMainConnectionAsync(ctToken);
    }

    static boolean isUserIdle(WsClient client) {
        return client.userIdle;
    }

    static IDataSourceT getSystemEventSourceStatic(WsClient client){

        return client.GetSystemEventSource();
    }

    static Function1 getDataSourceProcessedHandler(WsClient client){

        return client.DataSourceProcessedHandlerAsync;
    }

    static Action2 getWebSocketConnectingFailedHandler(WsClient client){

        return client.WebSocketClient_ConnectingFailedHandlerAsync;
    }

    static Action0 getWebSocketConnectedHandler(WsClient client){

        return client.WebSocketClient_Connected;

    }

    static ClientRegistration getClientRegistration(WsClient client){

        return client.clientRegistration;
    }

    static ILoggerFactory getLogFactory(WsClient client){

        return client.logFactory;
    }

    static ILogger getLog(WsClient client){

        return client.Log;
    }

    static LicenseDataSource getLicenseDataSource(WsClient client) {
        return client.licenseDataSource;
    }

    static CancellationTokenSource getCloseAllCts(WsClient client){

        return client.closeAllCts;
    }

    static IClientCommandFactory getCommandFactory(WsClient client){

        return client.commandFactory;
    }
    //endregion

    //region IClient interface functions

    @Override
    public Notifier2<IClient, ClientRegistration> GetConnected() {
        return Connected;
    }

    @Override
    public Notifier1<IClient> GetDisconnected() {
        return Disconnected;
    }

    @Override
    public boolean GetIsConnectedToServer() {
        return isConnectedToServer;
    }

    @Override
    public boolean GetIsConnectionToServerFailed() {
        return isConnectionToServerFailed;
    }

    @Override
    public boolean GetIsSklStateSynchronizationFinished() {
        return isSklStateSynchronizationFinished;
    }

    @Override
    public Notifier1<NewJobArgs> GetNewJobReceived() {
        return NewJobReceived;
    }

    @Override
    public Notifier1<IClient> GetStateChanged() {
        return StateChanged;
    }

    @Override
    public boolean IsRunning() {
        // True from Start until Stop, even after the start loop has ended or returned early for an
        // unregistered client.
        return mainConnectionCts != null;
    }

    @Override
    public Task Start() {
        // A second Start while running does nothing.
        if (IsRunning()) return Task.forResult(null);

        mainConnectionCts = new CancellationTokenSource();

        // Start returns a completed task at once, and the connection is made in the background.
        // The token given to callInBackground skips the call if it is already cancelled before the
        // call runs.
        Task.callInBackground(new Callable<Void>(){
            @Override
            public Void call() throws Exception {
                startMainConnectionStatic(WsClient.this, getMainConnectionCts(WsClient.this).getToken()).waitForCompletion();
                return null;
            }
        }, mainConnectionCts.getToken());
        return Task.forResult(null);
    }

    @Override
    public Task Stop() {
        if (!IsRunning()) return Task.forResult(null);

        // Cancellation comes first so that the loop's delay and condition see it. The field is
        // then set to null so IsRunning turns false. The returned task completes once the main
        // connection has been disposed.
        mainConnectionCts.cancel();
        mainConnectionCts.close();

        mainConnectionCts = null;


        return CloseMainConnectionAsync();
    }

    @Override
    public void Dispose() {
        try {
            // Blocks until the main connection is closed. An interruption is printed and disposal
            // continues.
            Stop().waitForCompletion();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Cancelling closeAllCts reaches the one-command data sources of any remaining light
        // connections.
        closeAllCts.cancel();
        closeAllCts.close();

        // These null checks cover the reduced constructor, which leaves the storage and job
        // creators null.
        if(sessionEventStorage!=null)sessionEventStorage.ItemAdded.removeListener(OnNewEventAsync);

        if(proxyClientJobCreator != null)proxyClientJobCreator.remove(downloadLicenseJobCreator);
    }

    public Task<IClientCommandSender> GetClientConnectionForRegistrationAsync(IServerConnectionData conData, ICredentials credentials) {
        // The host must be non-empty. The light connection gets no extra data sources and uses
        // closeAllCts, so it outlives Stop.
        ArgumentChecks.notEmpty(conData.GetHostOrIpAddress(), "serverHostNameOrIp");

        return GetBaseLightConnectionAsync(conData, credentials, closeAllCts.getToken(), null);
    }

    //endregion

    public WsClient(Context context, ILoggerFactory logFactory, IClientCommandFactory commandFactory) {
        // Leaves registration, storages, service locator, job creators and managers null, and
        // subscribes to no session events. The paths used by the light connection for
        // registration, and Dispose, need none of them.
        ArgumentChecks.notNull(logFactory, "loggerFactory");
        ArgumentChecks.notNull(commandFactory, "commandFactory");

        this.context = context;
        this.mk_JobCreator = null;
        this.mk_JobManager = null;
        this.maintenanceScreenManager = null;
        this.clientRegistration = null;
        this.commandStorage = null;
        this.sessionEventStorage = null;
        this.commandFactory = commandFactory;
        this.logFactory = logFactory;
        Log = this.logFactory.Create("RemoteClient.WebSockets.Client");
        this.geoLocationManager = null;

        this.serviceLocator = null;

        this.downloadLicenseJobCreator = null;
        this.proxyClientJobCreator = null;
    }
}

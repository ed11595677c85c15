/*
 * Extends ClientProcessor to receive JSON-RPC requests and run server jobs. The constructor builds
 * a JsonRpcTarget, a target selector over it and a TargetDispatcher on one shared thread pool,
 * then a ServerJobExecutor on a second shared pool, and adds both to the processors list. The
 * dispatcher holds back scheduling while the static busy flag is set or the job suspender holds
 * the next job. The "executeJob" method on the RPC target creates a NextJobRpcProcessor bound to
 * the executor. An acknowledged NextJobResult for a completed or aborted job removes that job and
 * disposes it. SetConnection keeps the executor's connection in step with the base class.
 */
package com.lanraria.fenbevio.client;

import bolts.Task;

import com.lanraria.fenbevio.GeoLocationManager;
import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.jobs.IClientJob;
import com.lanraria.fenbevio.jobs.JobExecutionState;
import com.lanraria.fenbevio.jobs.JobSuspender;
import com.lanraria.fenbevio.jobs.ServerJobExecutor;
import com.lanraria.fenbevio.net.IDisposable;
import com.lanraria.fenbevio.net.jsonrpc.JsonRpcTarget;
import com.lanraria.fenbevio.net.jsonrpc.NextJobResult;
import com.lanraria.fenbevio.net.jsonrpc.NextJobRpcProcessor;
import com.lanraria.fenbevio.net.jsonrpc.Response;
import com.lanraria.fenbevio.net.jsonrpc.ResponseResult;
import com.lanraria.fenbevio.net.jsonrpc.RpcProcessorBase;
import com.lanraria.fenbevio.net.messaging.ITargetSelector;
import com.lanraria.fenbevio.net.messaging.MessageBus;
import com.lanraria.fenbevio.net.messaging.MessageContextCreator;
import com.lanraria.fenbevio.net.messaging.MessageRequest;
import com.lanraria.fenbevio.net.messaging.MessageResponse;
import com.lanraria.fenbevio.net.messaging.MessageResponseFactory;
import com.lanraria.fenbevio.net.messaging.TargetDispatcher;
import com.lanraria.fenbevio.net.messaging.TargetRegistry;
import com.lanraria.fenbevio.net.messaging.TargetSelectorByName;
import com.lanraria.fenbevio.net.security.ICredentials;
import com.lanraria.fenbevio.net.security.MessageContext;
import com.lanraria.fenbevio.net.security.SecurityContext;
import com.lanraria.fenbevio.serialization.ITextSerializer;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import validation.ArgumentChecks;
import functional.Action2;
import functional.Function0;
import functional.Function2;

public class ClientFullProcessor extends ClientProcessor<ClientCommandData, ClientCommandResult> {

    private final static int WarnCountLevel = 20;
    private GeoLocationManager geoLocationManager;

    private JobSuspender jobSuspender;
    private JsonRpcTarget jsonRpcTarget;

    private ITargetSelector targetSelector;
    private TargetDispatcher<MessageRequest, MessageResponse> targetDispatcher;

    private ServerJobExecutor serverJobExecutor;

    /**
     * Static, so every instance shares these three threads for job execution.
     */
    private static final ExecutorService jobExecutorScheduler = Executors.newFixedThreadPool(3);

    /**
     * Static pool shared by all instances for dispatching requests to targets.
     */
    private static final ExecutorService targetTaskScheduler = Executors.newFixedThreadPool(3);

    /**
     * Shared by all instances; read by the dispatcher's delay check and by
     * isTargetTaskSchedulerBusy.
     */
    private static boolean targetTaskSchedulerBusy = false;

    private final Function0<Boolean> isUserIdle;

    private final IMaintenanceScreenJobController maintenanceState;

    public ClientFullProcessor(
            ILoggerFactory logFactory,
            URI uri,
            boolean validateServerCertificate,
            ICredentials credentials,
            GeoLocationManager geoLocationManager,
            IMaintenanceScreenJobController maintenanceScreenJobControl,
            Function0<Boolean> isUserIdle,
            ClientExecutionContext context) {
        super(logFactory, uri, validateServerCertificate, credentials, context);

        // Only these two are checked; isUserIdle is stored as given and passed on to the job
        // executor.
        ArgumentChecks.CheckNotNull(maintenanceScreenJobControl, "maintenanceScreenJobControl");
        ArgumentChecks.CheckNotNull(geoLocationManager, "geoLocationManager");

        this.isUserIdle = isUserIdle;
        this.maintenanceState = maintenanceScreenJobControl;

        this.geoLocationManager = geoLocationManager;

        // textSerializer, messageBus and context are inherited, so they are available only after
        // the super call above.
        jsonRpcTarget = new JsonRpcTarget(textSerializer);
        jobSuspender = new JobSuspender();

        // The selector and the job executor both use this same jsonRpcTarget, so it must be
        // created first; CreateJobExecutor registers "executeJob" on it.
        targetSelector = CreateTargetSelector(jsonRpcTarget, textSerializer);

        // The predicate is evaluated by the dispatcher, so a later change to the busy flag or to
        // the suspender's state takes effect without rebuilding the dispatcher.
        targetDispatcher = CreateTargetDispatcher(messageBus, context, targetSelector,
                targetTaskScheduler, new Function0<Boolean>() {

                    @Override
                    public Boolean Handle() {
                        return targetTaskSchedulerBusy || jobSuspender.IsNextJobSuspended();
                    }
                });

                serverJobExecutor = CreateJobExecutor();

        // Both join the processors list kept by the base class.
        processors.add(targetDispatcher);
        processors.add(serverJobExecutor);

        // Every acknowledged request passes its response to RemoveSentJob.
        targetDispatcher.RequestAcknowledged.addListener(RemoveSentJob);
    }

    @Override
    public Task DisposeAsync() {
        // Clears the connection on both the base class and the executor before base disposal runs.
        SetConnection(null);
        return super.DisposeAsync();
    }

    /**
     * Acts only when the response result is a NextJobResult whose job id is known to the job
     * manager and whose state is Completed or Aborted; any other response returns without changes.
     */
    private final Action2<Object,Object> RemoveSentJob = new Action2<Object,Object>() {

        @Override
        public void Handle(Object sender, Object e) {
            if (sender == null || e == null) return;

            final Response response = (Response) e;

            if (response.GetResult() == null) return;

            if (response.GetResult() instanceof NextJobResult) {
                NextJobResult nextJobResponse = (NextJobResult) response.GetResult();

                String jobId = nextJobResponse.JobId;
                if (jobId == null) return;

                final IClientJob job = context.JobManager.TryGetJob(jobId);
                if (job == null) return;

                final JobExecutionState state = nextJobResponse.State;
                if (state == JobExecutionState.Completed || state == JobExecutionState.Aborted)
                {
                    // Removal happens only for user jobs, but a job implementing IDisposable is
                    // disposed in either case.
                    tryRemoveJobFor(ClientFullProcessor.this, job);

                    if (job instanceof IDisposable) {
                        ((IDisposable)job).Dispose();
                    }
                }
            }
        }
    };

    private static TargetDispatcher<MessageRequest, MessageResponse> CreateTargetDispatcher(
            MessageBus messageBus,
            SecurityContext context,
            ITargetSelector targetSelector,
            ExecutorService taskScheduler,
            Function0<Boolean> shouldDelaySchedule
    ) {
        return new TargetDispatcher<MessageRequest, MessageResponse>(messageBus, context, targetSelector,
                new MessageResponseFactory(), new MessageContextCreator(), taskScheduler, shouldDelaySchedule);
    }

    /**
     * Passed as the JSON-RPC target's concurrency limit when it is registered below.
     */
    private static final int TargetMaxConcurrency = 2;

    private static ITargetSelector CreateTargetSelector(JsonRpcTarget mainTarget, ITextSerializer serializer) {
        // The registry is created from the main target's own target value, and the target's
        // serializer and deserializer are built from the same text serializer.
        TargetRegistry registry = new TargetRegistry(mainTarget.GetTarget());
        registry.Register(mainTarget, JsonRpcTarget.CreateSerializer(serializer), JsonRpcTarget.CreateDeserializer(serializer), TargetMaxConcurrency); // limit to the number concurrent requests that we can process at a time

        return new TargetSelectorByName(registry);
    }

    /**
     * Removes a user job from the job manager.
     */
    private boolean TryRemoveJobFromJobManager(IClientJob job)
    {
        boolean isJobRemoved = false;

        // A missing job manager or a non-user job leaves the job in place, and the method returns
        // false.
        if (context.JobManager != null && job.IsUserJob())
        {
            isJobRemoved = context.JobManager.TryRemoveJob(job);
            // Logged whenever removal is attempted, even when TryRemoveJob returns false.
            Log.Debug("Job removed \"{0} {1}\"", job.GetName(), job.GetJobIdx());
        }

        return isJobRemoved;
    }

    protected ServerJobExecutor CreateJobExecutor()
    {
        final ServerJobExecutor jobExecutor = new ServerJobExecutor(loggerFactory, jobSuspender,
        context.JobManager,
        context.JobCreator,
                this.maintenanceState,
                this.isUserIdle,
                jobExecutorScheduler);

        // The handler reads the executor from the field at call time and sets its Connection to
        // the current connection before building the processor.
        jsonRpcTarget.Add("executeJob",  new Function2<SecurityContext, MessageContext, RpcProcessorBase>()
        {
            @Override
            public RpcProcessorBase Handle(SecurityContext input1, MessageContext input2) {
                // This depends on the field having been assigned from this method's return value
                // in the constructor.
                ServerJobExecutor serverJobExecutor = getServerJobExecutorFor(ClientFullProcessor.this);
                serverJobExecutor.Connection = ClientFullProcessor.this.GetConnection();

                return new NextJobRpcProcessor(input1, input2, getServerJobExecutorFor(ClientFullProcessor.this));
            }
        });

        return jobExecutor;
    }

    /**
     * These static accessors give the anonymous handlers above and other classes in the package
     * access to private members.
     */
    static JobSuspender getJobSuspenderFor(ClientFullProcessor clientFullProcessor) {
        return clientFullProcessor.jobSuspender;
    }

    static ServerJobExecutor getServerJobExecutorFor(ClientFullProcessor clientFullProcessor) {
        return clientFullProcessor.serverJobExecutor;
    }

    static boolean tryRemoveJobFor(ClientFullProcessor clientFullProcessor, IClientJob job) {
        return clientFullProcessor.TryRemoveJobFromJobManager(job);
    }

    static boolean isTargetTaskSchedulerBusy() {
        return targetTaskSchedulerBusy;
    }

    public JsonRpcTarget GetJsonRpcTarget() {
        return jsonRpcTarget;
    }

    public ServerJobExecutor GetServerJobExecutor() {
        return serverJobExecutor;
    }

    @Override
    public void SetConnection(ClientConnection connection)
    {
        super.SetConnection(connection);
        // Keeps the executor's connection equal to the base connection; passing null clears both.
        serverJobExecutor.Connection = connection;
    }


}

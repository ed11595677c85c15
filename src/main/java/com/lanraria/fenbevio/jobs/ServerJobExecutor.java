package com.lanraria.fenbevio.jobs;

import bolts.CancellationToken;
import bolts.Task;

import com.lanraria.fenbevio.client.IClientCommandSender;
import com.lanraria.fenbevio.client.IMaintenanceScreenJobController;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.net.jsonrpc.NextJob;
import com.lanraria.fenbevio.net.jsonrpc.NextJobResult;
import com.lanraria.fenbevio.net.jsonrpc.NextJobRpcProcessor;
import com.lanraria.fenbevio.net.security.MessageContext;
import com.lanraria.fenbevio.processing.ProcessorWithCancellationToken;

import functional.Action1;
import functional.Action2;
import functional.Function0;
import functional.Notifier1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Runs the jobs the server sends with "executeJob". The job is created by name, kept in the job
 * manager while it is a user job, and run with Command(Run) on the scheduler. JobCompleted gets
 * the job's state when that call returns; a job that ends later, or after the server's reply wait,
 * reports its result with a JobResultCommand.
 */
public class ServerJobExecutor extends ProcessorWithCancellationToken {

    private static final Duration CheckJobsInterval = Duration.standardSeconds(10);

    public static final class JobCompletedEvent {
        private final List<Action2<NextJob, NextJobResult>> handlers = new CopyOnWriteArrayList<>();

        public void AddHandler(Action2<NextJob, NextJobResult> handler) {
            handlers.add(handler);
        }

        public void RemoveHandler(Action2<NextJob, NextJobResult> handler) {
            handlers.remove(handler);
        }

        void fire(NextJob job, NextJobResult result) {
            for (Action2<NextJob, NextJobResult> handler : handlers) {
                handler.Handle(job, result);
            }
        }
    }

    public final JobCompletedEvent JobCompleted = new JobCompletedEvent();
    public final Notifier1<IClientJob> NewJobReceived = new Notifier1<IClientJob>();

    /**
     * Set by ClientFullProcessor. Jobs get the connection that is current when they start.
     */
    public volatile IClientCommandSender Connection;

    private final JobSuspender jobSuspender;
    private final IClientJobManager jobManager;
    private final IClientJobCreator jobCreator;
    private final IMaintenanceScreenJobController maintenanceScreen;
    private final Function0<Boolean> isUserIdle;
    private final ExecutorService scheduler;
    private final AtomicInteger runningJobs = new AtomicInteger();

    public ServerJobExecutor(ILoggerFactory loggerFactory, JobSuspender jobSuspender, IClientJobManager jobManager,
                             IClientJobCreator jobCreator, IMaintenanceScreenJobController maintenanceScreen,
                             Function0<Boolean> isUserIdle, ExecutorService scheduler) {
        super(loggerFactory.Create("RemoteClient.Jobs.ServerJobExecutor"));

        if (jobSuspender == null) throw new IllegalArgumentException("jobSuspender");
        if (jobCreator == null) throw new IllegalArgumentException("jobCreator");
        if (maintenanceScreen == null) throw new IllegalArgumentException("maintenanceScreen");
        if (isUserIdle == null) throw new IllegalArgumentException("isUserIdle");
        if (scheduler == null) throw new IllegalArgumentException("scheduler");

        this.jobSuspender = jobSuspender;
        this.jobManager = jobManager;
        this.jobCreator = jobCreator;
        this.maintenanceScreen = maintenanceScreen;
        this.isUserIdle = isUserIdle;
        this.scheduler = scheduler;
    }

    public void QueueToExecute(final MessageContext messageContext, final NextJob nextJob) {
        final long queuedAt = DateTime.now().getMillis();
        Task.call(() -> {
            try {
                Execute(messageContext, nextJob, queuedAt);
            } catch (Throwable e) {
                Log.Warn(e, "Job \"{0}\" failed. Exception: {1}", nextJob, e.getMessage());
                JobCompleted.fire(nextJob, FailedResult(nextJob, "Job failed: " + e.getMessage()));
            }
            return null;
        }, scheduler);
    }

    private void Execute(MessageContext messageContext, NextJob nextJob, long queuedAt) throws InterruptedException {
        IClientJob job = jobCreator.Create(nextJob.Command);
        if (job == null) {
            Log.Warn("Job \"{0}\" is not supported.", nextJob.Command);
            JobCompleted.fire(nextJob, FailedResult(nextJob, "Job '" + nextJob.Command + "' is not supported."));
            return;
        }

        job.SetJobIdx(nextJob.JobId);
        job.SetArguments(nextJob.Arguments);
        job.SetSenderAddress(messageContext != null ? messageContext.MessageAddress : null);
        NewJobReceived.fire(job);

        // A job that asks for an idle user waits as a SuspendedJob, which CheckJobs replaces by
        // the real job once the user is idle or the wait timed out.
        if (SuspendedJob.IsUserIdleRequired(job.GetArguments()) && !isUserIdle.Handle()) {
            Log.Info("Job \"{0}\" waits for the user to be idle.", nextJob);
            SuspendedJob suspendedJob = new SuspendedJob(job.GetName());
            suspendedJob.SetJobIdx(job.GetJobIdx());
            suspendedJob.SetArguments(job.GetArguments());
            suspendedJob.SetSenderAddress(job.GetSenderAddress());
            job = suspendedJob;
        }

        RunJob(nextJob, job, queuedAt);
    }

    /**
     * nextJob is null for jobs that no server request waits for (resumed or formerly suspended
     * jobs); they report only through JobResultCommand.
     */
    private void RunJob(NextJob nextJob, IClientJob job, long queuedAt) throws InterruptedException {
        job.SetConnection(Connection);
        // A job with a known index (e.g. JobResult or JobControl about another job) is not added
        // a second time.
        if (jobManager != null && job.IsUserJob() && jobManager.TryGetJob(job.GetJobIdx()) == null) {
            jobManager.TryAddJob(job);
        }
        if (job.IsMaintenanceScreenRequired()) {
            maintenanceScreen.JobSequenceDetected();
        }

        runningJobs.incrementAndGet();
        try {
            Log.Debug("Running job \"{0}:{1}\"", job.GetName(), job.GetJobIdx());
            job.Command(jobSuspender, JobCommands.Run).waitForCompletion();
        } finally {
            runningJobs.decrementAndGet();
        }

        boolean replyMissed = nextJob == null || DateTime.now().getMillis() > queuedAt + NextJobRpcProcessor.WaitTimeForJobStartUp.getMillis();
        if (nextJob != null) {
            JobCompleted.fire(nextJob, NextJobResult.FromClientJob(job));
        }
        if (!IsFinal(job.GetState())) {
            ReportWhenFinal(job);
        } else if (replyMissed) {
            SendJobResult(job);
        }
        UpdateMaintenanceScreen();
    }

    private void ReportWhenFinal(final IClientJob job) {
        final AtomicBoolean reported = new AtomicBoolean();
        job.GetStateChangedEvent().addListener(new Action1<IClientJob>() {
            @Override
            public void Handle(IClientJob changedJob) {
                if (IsFinal(changedJob.GetState()) && reported.compareAndSet(false, true)) {
                    SendJobResult(changedJob);
                    UpdateMaintenanceScreen();
                }
            }
        });
        // The job may have ended before the listener was added.
        if (IsFinal(job.GetState()) && reported.compareAndSet(false, true)) {
            SendJobResult(job);
        }
    }

    private void SendJobResult(IClientJob job) {
        IClientCommandSender connection = Connection;
        if (connection == null) {
            Log.Info("No connection, the result of job \"{0}:{1}\" is not sent.", job.GetName(), job.GetJobIdx());
            return;
        }
        connection.SendCommandAsync(connection.CommandFactory.JobResultClientCommand(job), job.GetSenderAddress());
    }

    private void UpdateMaintenanceScreen() {
        maintenanceScreen.UpdateStopConditionsOrDeactivate(false, runningJobs.get() == 0);
    }

    /**
     * Restarts restored persistent jobs that have not run since loading, and runs suspended jobs
     * whose user became idle or whose wait timed out. Needs a connection.
     */
    void CheckJobs() throws InterruptedException {
        if (jobManager == null || Connection == null) {
            return;
        }
        for (IClientJob job : jobManager.GetJobs()) {
            if (job instanceof SuspendedJob) {
                SuspendedJob suspendedJob = (SuspendedJob) job;
                if (!isUserIdle.Handle() && !suspendedJob.IsTimedOut()) {
                    continue;
                }
                jobManager.TryRemoveJob(suspendedJob);
                IClientJob innerJob = jobCreator.Create(suspendedJob.GetNameOfJobToSuspend());
                if (innerJob == null) {
                    Log.Warn("Suspended job \"{0}\" is not supported.", suspendedJob.GetNameOfJobToSuspend());
                    continue;
                }
                innerJob.SetJobIdx(suspendedJob.GetJobIdx());
                innerJob.SetArguments(suspendedJob.GetArguments());
                innerJob.SetSenderAddress(suspendedJob.GetSenderAddress());
                RunJob(null, innerJob, 0);
            } else if (job instanceof PersistentJob && !((PersistentJob) job).IsStartedAfterLoad()
                    && !IsFinal(job.GetState())) {
                Log.Info("Resuming job \"{0}:{1}\"", job.GetName(), job.GetJobIdx());
                RunJob(null, job, 0);
            }
        }
        UpdateMaintenanceScreen();
    }

    private void ScheduleCheckJobs(final CancellationToken stopToken) {
        Task.delay(CheckJobsInterval.getMillis(), stopToken).onSuccess(task -> {
            try {
                CheckJobs();
            } catch (Exception e) {
                Log.Warn(e, "Checking the stored jobs failed. Exception: {0}", e.getMessage());
            }
            ScheduleCheckJobs(stopToken);
            return null;
        }, scheduler);
    }

    private static boolean IsFinal(JobExecutionState state) {
        return state == JobExecutionState.Completed || state == JobExecutionState.Aborted;
    }

    private static NextJobResult FailedResult(NextJob nextJob, String message) {
        NextJobResult result = new NextJobResult();
        result.JobId = nextJob.JobId;
        result.Result = JobResult.JobException;
        result.State = JobExecutionState.Completed;
        result.ErrorMessage = message;
        return result;
    }

    @Override
    protected Task OnStartAsync() {
        ScheduleCheckJobs(GetStopCancellationToken());
        return Task.forResult(null);
    }

    @Override
    protected Task OnStopAsync() {
        return Task.forResult(null);
    }
}

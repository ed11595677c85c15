/*
 * Job that asks the connected client for information on a directory. RunMethod reads the path,
 * expansion, detail level, search, skip and take arguments, then ExecProcAsync builds the command
 * and sends it to the sender's address. ExecProcAsync itself writes the send's outcome, whether
 * success, fault or cancellation, into the job's state, result and message, rather than leaving it
 * to ClientJobBase.Command. AbortMethod and the send share the stopCts token and the isAborted
 * flag, which together decide how a cancellation is reported.
 */
package com.lanraria.fenbevio.jobs;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import com.lanraria.objectmodel.system.Environment;
import com.lanraria.fenbevio.client.CommandException;
import com.lanraria.fenbevio.client.DirectoryInfoDetails;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DirectoryInfoJob extends ClientJobBase {

    public static final String Name = "DirectoryInfo";
    private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.Jobs.DirectoryInfo");
    private final Environment environment;
    /**
     * Its token is given to the command, so cancelling it stops the send; AbortMethod cancels it
     * only after a run has begun.
     */
    private CancellationTokenSource stopCts = new CancellationTokenSource();
    private Task<?> runTask = null;
    private boolean isAborted;

    public DirectoryInfoJob(Environment environment) {

        super(Name);
        this.environment = environment;
    }

    private Task ExecProcAsync(final String src, final DirectoryInfoDetails details, final String search,
                           final long skip, final long take)
            throws IOException {
        // The short delay moves command creation and sending into a continuation, so an exception
        // there becomes a faulted task handled below instead of escaping RunMethod.
        return Task.delay(1)
                .continueWithTask(new Continuation<Void, Task<Void>>() {
                    public Task<Void> then(Task<Void> task) {
                        ClientCommandBase command = Connection.CommandFactory.DirectoryInfoClientCommand(src, details, search, skip, take, stopCts.getToken());
                        return Connection.SendCommandAsync(command, GetSenderAddress());
                    }
                }).continueWith(new Continuation<Void, Void>() {
                    public Void then(Task<Void> task) {
                        // A cancellation after AbortMethod has set isAborted is reported as a
                        // requested abort; any other cancellation is reported as shutdown. Both
                        // leave the result as it was.
                        if (task.isCancelled()) {
                            if (isAborted) {
                                Log.Info("aborted.");
                                SetState(JobExecutionState.Aborted);
                                SetErrorMessage("Job aborted by a request.");
                            }
                            else {
                                Log.Info("aborted by shutdown.");
                                SetState(JobExecutionState.Aborted);
                                SetErrorMessage("Job aborted by shutdown.");
                            }
                        } else if (task.isFaulted()){
                            Throwable exception = task.getError();
                            Log.Info(exception, "failed. Src: {0}. Exception: {1}.", new Object[]{src, exception.getMessage()});

                            SetResult(JobResult.JobException);
                            SetErrorMessage("Job failed. " + exception.getMessage());
                            // The error code is reset to 0 and the state is set last, so listeners
                            // notified by SetState already see the result and message.
                            SetErrorCode(0);
                            SetState(JobExecutionState.Completed);
                        } else {
                            SetState(JobExecutionState.Completed);
                            Log.Info("completed.");
                        }
                        return null;
                    }
                });
    }

    @Override
    protected Task<Boolean> AbortMethod() {

        // Cancels only once, and only after RunMethod has stored runTask. The flag is set before
        // cancelling so that the cancellation handler picks the requested-abort message. TRUE is
        // returned either way.
        if (runTask != null && stopCts != null && !stopCts.isCancellationRequested()) {
            isAborted = true;
            stopCts.cancel();
        }
        return Task.forResult(Boolean.TRUE);
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob suspender) throws JobException, CommandException {
        // The trimmed value is compared ignoring case, so " TRUE " enables expansion and "no"
        // disables it. When enabled, the path goes through environment.expandPath.
        String bwExpand = GetArgumentByName("expandPath", "true", true);

        boolean expand = bwExpand.equalsIgnoreCase("true");
        String path = GetArgumentAsPathByName("path", null);
        // A missing path fails the run with IncompleteJobInfo before any command is sent.
        if (path == null) throw new JobException(this.GetName(), "Argument \"path\" missing.", JobResult.IncompleteJobInfo);
        String src = expand ? environment.expandPath(path) : path;

        String details = GetArgumentByName("details", "single");

        String bwChecksum = GetArgumentByName("include-checksum", "false");
        boolean includeChecksum = bwChecksum.equalsIgnoreCase("true");

        DirectoryInfoDetails direcInfoDetails;
        // The match is case-sensitive. "r" or "recursive" selects Recursively; "d", "dir",
        // "directory", "c" and "childitems" select ChildItems. Anything else, including the
        // default "single" and "Dir", selects Single.
        switch (details) {
            case "d":
            case "dir":
            case "directory":
                direcInfoDetails = DirectoryInfoDetails.ChildItems;
                break;
            case "r":
            case "recursive":
                direcInfoDetails = DirectoryInfoDetails.Recursively;
                break;
            case "c":
            case "childitems":
                direcInfoDetails = DirectoryInfoDetails.ChildItems;
                break;
            default:
                direcInfoDetails = DirectoryInfoDetails.Single;
        }
        final String srcArg = src;
        List<Task<?>> tasks = new ArrayList<>();

        String search = GetArgumentByName("search", null);
        // skip defaults to 0 and take to -1; values that do not parse as long fall back to these.
        long skip = GetArgumentByName("skip", Long.valueOf(0));
        long take = GetArgumentByName("take", Long.valueOf(-1));

        // Unlike the base class's Run step, this fires the state-changed event.
        SetState(JobExecutionState.Running);

        try {
            Log.Info("started. Directory info for {0}.", srcArg);

            runTask = ExecProcAsync(srcArg, direcInfoDetails, search, skip, take);
            tasks.add(runTask);
        } catch (FileNotFoundException e) {
            throw new JobException(this, e.getMessage(), JobResult.FileNotFound);
        } catch (IOException e) {
            throw new JobException(this, "Action failed. " + e.getMessage(), JobResult.FileNotFound);
        }
        // Waiting on both tasks makes the returned task finish no sooner than 10 seconds after
        // this point, even when the send completes earlier. Its result is TRUE whatever the send's
        // outcome.
        tasks.add(Task.delay(10000));
        return Task.whenAll(tasks).continueWith(new Continuation<Void, Boolean>() {
            public Boolean then(Task<Void> voidTask) throws Exception {
                return Boolean.TRUE;
            }
        });
    }
}

package com.lanraria.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.google.inject.Inject;
import com.lanraria.fenbevio.ArgumentNullException;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import compat.ReceiverRegistrar;
import threading.ManualResetEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.joda.time.Duration;

/**
 * Runs shell commands through ShellService by intent. Each command is tracked under a request id,
 * and its result is filled in from broadcast replies.
 */
public class ShellExecutor {

    private static final ILogger logger = LoggerFactory.RemoteClient.Create("RemoteClient.Shell");

    public static class ShellStartupException extends Exception {
        ShellStartupException(String message) {
            super(message);
        }
    }

    /**
     * Filled in by the broadcast receivers. Other threads can block on the two signals until a
     * reply arrives.
     */
    public class ShellCommandResult {
        private Runnable completionCallback;
        private boolean completed = false;
        private Handler handler;

        private final ManualResetEvent completedSignal = new ManualResetEvent(false);
        private final ManualResetEvent startedSignal = new ManualResetEvent(false);

        private ShellStartupException startupError = null;
        private Exception executionError = null;
        private int exitCode = -1;
        private String stdout = null;
        private String stderr = null;

        private void complete(final int exitCode, final String stdout, final String stderr) {
            getLogger().Debug("Result - completed");
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;

            // The start signal is set as well, so waitForStart returns for commands that completed
            // or failed without a separate started broadcast.
            startedSignal.set();
            completedSignal.set();

            // The callback is read once. One set after completion is invoked by the setter, and
            // its exceptions are logged rather than thrown into the receiver.
            Runnable callback;
            synchronized (this) {
                completed = true;
                callback = completionCallback;
            }
            if (callback != null) {
                invokeCallback(callback);
            }
        }

        private void invokeCallback(final Runnable callback) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.run();
                    }
                    catch (Throwable e) {
                        getLogger().Error(e, "Failed to execute callback. Exception: {0}", e.getMessage());
                    }
                }
            };
            if (handler != null) {
                handler.post(task);
            }
            else {
                task.run();
            }
        }

        private void fail(Exception ex) {
            if (ex == null) {
                throw new ArgumentNullException("ex");
            }

            getLogger().Debug(String.format("Result - executionFailed '%s'.", ex.getMessage()));
            executionError = ex;
            // A failure leaves exitCode at -1 and both outputs null.
            complete(-1, null, null);
        }

        private void markStarted() {
            startedSignal.set();
            getLogger().Debug("Result - Started.");
        }

        private void failStartup(ShellStartupException ex) {
            if(ex == null) {
                throw new ArgumentNullException("ex");
            }
            getLogger().Debug(String.format("Result - startupFailed '%s'.", ex.getMessage()));
            // Startup failure is recorded separately from execution failure but completes the
            // result the same way.
            startupError = ex;
            complete(-1, null, null);
        }

        public Exception getExecutionError() { return  executionError; }
        public int getExitCode() { return exitCode; }
        public ShellStartupException getStartupError() { return startupError; }
        public String getStderr() { return stderr; }
        public String getStdout() { return stdout; }

        /**
         * A non-zero exit code alone is not an error; only startup or execution failures count.
         */
        public boolean hasError() {
            return (executionError != null || startupError != null);
        }


        public void setCompletionCallback(Runnable completionCallback){
            boolean runNow;
            synchronized (this) {
                this.completionCallback = completionCallback;
                runNow = completed;
            }
            if (runNow && completionCallback != null) {
                invokeCallback(completionCallback);
            }
        }

        public boolean waitForCompletion(int timeout) throws InterruptedException {
            return completedSignal.waitOne(timeout);
        }

        /**
         * complete() also sets the start signal, so this returns once the command has finished
         * even without a started broadcast.
         */
        public boolean waitForStart(int timeout) throws InterruptedException {
            return startedSignal.waitOne(timeout);
        }
    }

    private class PendingRequest {
        final ShellCommandResult result;
        final Handler handler;

        private PendingRequest(ShellCommandResult result, Handler handler) {
            this.result = result;
            this.handler = handler;
        }
    }

    private final Context context;

    /**
     * These are static, so every instance shares one request table and one set of receivers for
     * the process.
     */
    private static final HashMap<String, PendingRequest> pendingRequests = new HashMap<>();
    private static final Object lock = new Object();
    private static int requestCounter = 0;
    private static final int processId = android.os.Process.myPid();
    /**
     * Registered once per process with the first instance's context. Later instances reuse it.
     */
    private static BroadcastReceiver resultReceiver = null;
    private boolean started = false;

    static ILogger getLogger()
    {
        return logger;
    }

    /**
     * Returns the shared request table.
     */
    static HashMap<String, PendingRequest> getPendingRequests() {   return pendingRequests; }

    private int nextRequestId() {
        synchronized (lock) {
            return requestCounter++;
        }
    }

    /**
     * Joins without a trailing separator: ["ls","-l"] gives "ls -l", and an empty list gives "".
     */
    private static String joinWithSeparator(Iterable<String> arr, String separator) {
        StringBuilder builder = new StringBuilder();

        Iterator<String> iter = arr.iterator();

        if (iter.hasNext()) {
            builder.append(iter.next());
        }

        while (iter.hasNext())  {
            builder.append(separator);
            builder.append(iter.next());
        }

        return builder.toString();
    }

    private void registerReceivers() {
        // Only the first instance registers receivers.
        if (resultReceiver != null) {
            return;
        }

        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String requestId = intent.getStringExtra("com.lanraria.android.ShellService.EXTRA_REQUEST_ID");

                // Broadcasts without a request id are ignored.
                if (requestId == null) {
                    return;
                }

                // -2 marks a completion broadcast that carried no exit code.
                int exitCode = intent.getIntExtra("com.lanraRia.android.shellService.SHELL_COMMAND_EXIT_CODE", -2);

                String stdout =  intent.getStringExtra("com.lanraRia.android.shellService.COMMAND_STDOUT");
                String stderr =  intent.getStringExtra("com.lanraRia.android.shellService.COMMAND_STDERR");
                String exception = intent.getStringExtra("com.lanraRia.android.shellService.SHELL_EXCEPTION");

                getLogger().Debug(String.format("Execution request Id - '%s', %s", requestId, (exception == null) ? "success":"failed"));

                PendingRequest pendingRequest;

                // Lookup and removal happen under one lock, so a request completes at most once.
                // Later broadcasts for the same id find nothing.
                synchronized (getPendingRequests()) {
                    pendingRequest = getPendingRequests().get(requestId);
                    getPendingRequests().remove(requestId);
                }

                if (pendingRequest != null) {
                    // An exception extra takes precedence over the exit code and outputs.
                    if (exception != null) {
                        pendingRequest.result.fail(new Exception(exception));
                    }
                    else {
                        pendingRequest.result.complete(exitCode, stdout, stderr);
                    }
                }
            }
        };

        final BroadcastReceiver startFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String requestId = intent.getStringExtra("com.lanraria.android.ShellService.EXTRA_REQUEST_ID");

                if (requestId == null) {
                    return;
                }

                String exception = intent.getStringExtra("com.lanraRia.android.shellService.SHELL_EXCEPTION");
                getLogger().Debug(String.format("Execution request Id - '%s', Startup - %s", requestId, (exception == null) ? "success" : "failed"));

                PendingRequest pendingRequest = null;
                synchronized (getPendingRequests()) {
                    pendingRequest = getPendingRequests().get(requestId);
                    getPendingRequests().remove(requestId);
                }

                if (pendingRequest != null) {
                    // The exception text may be null if the broadcast carried none.
                    pendingRequest.result.failStartup(new ShellStartupException(exception));
                }
            }
        };

        final BroadcastReceiver cmdStartedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String requestId = intent.getStringExtra("com.lanraria.android.ShellService.EXTRA_REQUEST_ID");

                if (requestId == null) {
                    return;
                }

                getLogger().Debug(String.format("Execution request Id - '%s', Started", requestId));
                PendingRequest pendingRequest = null;
                synchronized (getPendingRequests()) {
                    // The request is not removed here. It stays pending until a completion or
                    // start-failure broadcast arrives.
                    pendingRequest = getPendingRequests().get(requestId);
                }

                if (pendingRequest != null) {
                    pendingRequest.result.markStarted();
                }
            }
        };

        // Not exported, so other apps cannot deliver these broadcasts to the receivers.
        ReceiverRegistrar.registerReceiver(
                context,
                resultReceiver,
                new IntentFilter("com.lanraRia.android.shellService.SHELL_COMMAND_COMPELETED"),
                Context.RECEIVER_NOT_EXPORTED
        );

        ReceiverRegistrar.registerReceiver(
                context,
                startFailedReceiver,
                new IntentFilter("com.lanraRia.android.shellService.SHELL_START_FAILED"),
                Context.RECEIVER_NOT_EXPORTED
        );

        ReceiverRegistrar.registerReceiver(
                context,
                cmdStartedReceiver,
                new IntentFilter("com.lanraRia.android.shellService.SHELL_STARTED"),
                Context.RECEIVER_NOT_EXPORTED
        );
    }

    @Inject
    public ShellExecutor(Context context) {
        this.context = context;
        registerReceivers();
    }

    public ShellCommandResult execute(boolean needsRoot, Duration timeout, final Handler handler, String... command) {
        String commandLine = joinWithSeparator(Arrays.asList(command), " ");
        // The process id prefix keeps ids distinct across processes, e.g. pid 1234 and counter 7
        // give "1234_7".
        String requestId = Integer.toString(processId) + "_" + Integer.toString(nextRequestId());

        ShellCommandResult cmdResult = new ShellCommandResult();
        cmdResult.handler = handler;
        PendingRequest pendingRequest = new PendingRequest(cmdResult, handler);

        // Registered before the service starts, so a fast reply already finds its pending request.
        synchronized (pendingRequests) {
            pendingRequests.put(requestId, pendingRequest);
        }

        Intent intent = new Intent(context, ShellService.class);
        intent.setAction("com.lanraria.android.ShellService.ACTION_EXECUTE_COMMAND");
        intent.putExtra("com.lanraria.android.ShellService.EXTRA_COMMAND_LINE", commandLine);
        intent.putExtra("com.lanraria.android.ShellService.EXTRA_REQUEST_ID", requestId);
        intent.putExtra("com.lanraria.android.ShellService.EXTRA_NEEDS_ROOT", needsRoot);
        // The timeout is sent as milliseconds.
        intent.putExtra("com.lanraria.android.ShellService.EXTRA_TIMEOUT", timeout.getMillis());

        context.startService(intent);

        return cmdResult;
    }

    public ShellCommandResult executeWithoutHandler(boolean needsRoot, Duration timeout, String... command) {
        return execute(needsRoot, timeout, null, command);
    }

    public ShellCommandResult executeWithDefaultTimeout(boolean needsRoot, String ...command) {
        // Uses a 5000 ms timeout.
        return executeWithoutHandler(needsRoot, Duration.millis(5000L), command);
    }

    public void startService() {
        // The flag is per instance, so each ShellExecutor starts the service once.
        if (!started) {
            context.startService(new Intent(context, ShellService.class));
            started = true;
        }
    }
}

/*
 * Job that deletes the machine's stored log messages through the remote log handler in one
 * synchronous call, then marks itself Completed.
 */
package com.lanraria.fenbevio.jobs;

import bolts.Task;

import com.lanraria.fenbevio.RemoteLogHandler;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

public class DeleteAllMachineLogsClientJob extends ClientJobBase {
    private final static ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.Jobs.DeleteAllLogMessagesClientJob");
    private final RemoteLogHandler _logMessageRepository;
    public static final String JobName = "DeleteAllMachineLogs";

    public DeleteAllMachineLogsClientJob(RemoteLogHandler logMessageRepository) {
        super(JobName);
        _logMessageRepository = logMessageRepository;
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob suspender) {

        // Passes the whole long range as bounds, so no value falls outside them. An exception here
        // escapes RunMethod and is recorded by ClientJobBase.Command.
        _logMessageRepository.deleteMessages(Long.MIN_VALUE, Long.MAX_VALUE);

        Log.Info("All logs deleted.");

        // SetState fires the state-changed event, and the returned task is already completed.
        SetState(JobExecutionState.Completed);
        return Task.forResult(true);
    }
}

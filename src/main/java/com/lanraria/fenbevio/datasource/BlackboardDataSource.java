package com.lanraria.fenbevio.datasource;

import com.lanraria.fenbevio.blackboard.BlackboardChangeType;
import com.lanraria.fenbevio.blackboard.BlackboardInterface;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.blackboard.Expirable;
import com.lanraria.fenbevio.client.CommandException;
import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.jobs.SynchronizeBlackboardCommand;
import com.lanraria.fenbevio.net.datasource.SendingFailedException;
import com.lanraria.fenbevio.net.datasource.TargetException;

import java.lang.reflect.Type;
import java.util.EnumSet;

import org.joda.time.Duration;

import validation.StateChecks;
import validation.ArgumentChecks;

/**
 * Sends changes under the "CtS." blackboard prefix to the "sendBlackboard" target, at most one
 * packet per minute. Only one synchronize command is in flight at a time, held in command.
 */
public class BlackboardDataSource extends DelayedDataSource<ClientCommandData, ClientCommandResult> {

    private static final String LogFacility = "RemoteClient.DataSource.Blackboard";
    
    private static Duration DelayBetweenPackets = Duration.standardMinutes(1);
    /**
     * Any remove, add/modify or expiry of a watched key just marks data pending. The key and items
     * are ignored because each send builds a fresh command from the whole blackboard.
     */
    private final BlackboardManagerInterface.BlackboardChangeHandler OnBlackboardChanged =
            (BlackboardInterface sender, BlackboardChangeType type, String key, Expirable oldItem, Expirable newItem) ->
                    UpdateHasData(true);
    private final BlackboardManagerInterface blackboardManager;
    private final ILoggerFactory loggerFactory;
    private SynchronizeBlackboardCommand command;

    public BlackboardDataSource(final ILoggerFactory loggerFactory, final BlackboardManagerInterface blackboardManager) {
        // super runs before the argument checks, so a null loggerFactory fails on Create rather
        // than in ArgumentChecks. Data starts out pending, so the first sync happens without
        // waiting for a change.
        super(loggerFactory.Create(LogFacility), "Blackboard", new DelayStrategy(DelayBetweenPackets, true), true);
        ArgumentChecks.NotNull(loggerFactory, "loggerFactory");
        ArgumentChecks.NotNull(blackboardManager, "blackboardManager");
        this.blackboardManager = blackboardManager;
        // This registration must be undone in Close, or the manager keeps calling into a closed
        // source.
        blackboardManager.AddChangeHandler("CtS.", EnumSet.of(BlackboardChangeType.Remove,
                BlackboardChangeType.AddOrModify, BlackboardChangeType.Expired), OnBlackboardChanged);
        this.loggerFactory = loggerFactory;
    }

    private void ResetCommandProcessing() {
        command = null;
    }

    
    @Override
    public String GetAddress() {
        return null;
    }

    @Override
    public void Close() {
        blackboardManager.RemoveChangeHandler(OnBlackboardChanged);
        super.Close();
    }


    @Override
    public void DataProcessingFailed(TargetException ex) {
        // The failure callbacks require a command from TryGetData. They re-raise has-data so the
        // sync is retried after the delay.
        StateChecks.NotNull(command);
        ArgumentChecks.NotNull(ex, "ex");
        UpdateHasData(true);
        ResetCommandProcessing();
    }

    @Override
    public void DataSendingFailed(SendingFailedException ex) {
        StateChecks.NotNull(command);
        ArgumentChecks.NotNull(ex, "ex");
        UpdateHasData(true);
        ResetCommandProcessing();
    }

    @Override
    public Type GetResultType() {
        StateChecks.NotNull(command);
        return command.GetResultType();
    }

    @Override
    public String GetTarget() {
        return "sendBlackboard";
    }

    @Override
    public void DataProcessed(ClientCommandResult resultData) {
        StateChecks.NotNull(command);
        try {
            command.ProcessResult(resultData);
        } catch (CommandException e) {
            // A result that fails to process is only printed. The command is still reset, and
            // has-data is not re-raised here.
            e.printStackTrace();
        }
        ResetCommandProcessing();
    }


    @Override
    public ClientCommandData TryGetData() {
        // Cleared before the command is built, so a change arriving while it is sent sets the flag
        // again.
        UpdateHasData(false);
        // A new command per send, built with the "CtS." and "StC." prefixes.
        command = new SynchronizeBlackboardCommand(loggerFactory, blackboardManager, "CtS.", "StC.");
        return command.GetData();
    }
}

package com.lanraria.fenbevio.datasource;

import com.lanraria.fenbevio.client.ClientStorageBase;
import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.net.datasource.SendingFailedException;
import com.lanraria.fenbevio.net.datasource.TargetException;

import java.lang.reflect.Type;

import validation.StateChecks;
import validation.ArgumentChecks;

import functional.Action2;
import functional.Holder;

/**
 * Sends stored commands one at a time, starting with the first in storage. Data is pending
 * whenever the storage is non-empty, with no delay.
 */
public class CommandsDataSource extends DataSourceBase<ClientCommandData, ClientCommandResult> {

    private static final String LogFacility = "RemoteClient.DataSource.Commands";
    private final ClientStorageBase<ClientCommandBase> commandStorage;
    /**
     * A new item re-evaluates has-data. Changed fires only if the flag was false.
     */
    private final Action2<Object, Holder<ClientCommandBase>> OnNewItemAsync = new Action2<Object, Holder<ClientCommandBase>>() {
        @Override
        public void Handle(final Object sender, final Holder<ClientCommandBase> data) {
            UpdateHasData();
        }
    };
    private ClientCommandBase command;

    public CommandsDataSource(final ILoggerFactory loggerFactory,
                              final ClientStorageBase<ClientCommandBase> commandStorage) {
        super(loggerFactory.Create(LogFacility), "Commands");
        ArgumentChecks.NotNull(commandStorage, "commandStorage");
        this.commandStorage = commandStorage;
        commandStorage.ItemAdded.addListener(OnNewItemAsync);
    }

    /**
     * disposeCommand may be true only while command is non-null.
     */
    private void ResetCommandProcessing(final boolean disposeCommand) {
        UpdateHasData();
        if (disposeCommand) {
            command.Dispose();
        }
        command = null;
    }


    private void UpdateHasData() {
        UpdateHasData(HasData());
    }

    @Override
    public void Close() {
        commandStorage.ItemAdded.removeListener(OnNewItemAsync);
        super.Close();
    }

    @Override
    public void DataProcessingFailed(final TargetException ex) {
        StateChecks.NotNull(command);
        ArgumentChecks.NotNull(ex, "ex");
        // The server rejected the target, so the command is dropped and disposed instead of being
        // sent again.
        commandStorage.Remove(command);
        ResetCommandProcessing(true);
    }

    @Override
    public void DataSendingFailed(final SendingFailedException ex) {
        StateChecks.NotNull(command);
        ArgumentChecks.NotNull(ex, "ex");
        // A sending failure keeps the command in storage, undisposed, so it is sent again later.
        ResetCommandProcessing(false);
    }

    @Override
    public String GetAddress() {
        StateChecks.NotNull(command);
        return null;
    }

    @Override
    public Type GetResultType() {
        StateChecks.NotNull(command);
        return command.GetResultType();
    }

    @Override
    public String GetTarget() {
        StateChecks.NotNull(command);
        return command.Name;
    }

    @Override
    public boolean HasData() {
        return !commandStorage.IsEmpty();
    }

    @Override
    public void DataProcessed(final ClientCommandResult resultData) {
        StateChecks.NotNull(command);
        try {
            command.ProcessResult(resultData);
            // An incomplete command stays in storage and in command. The cached has-data stays
            // false from TryGetData.
            if (!command.IsCompleted()) {
                return;
            }
        } catch (Exception ex) {
            // A processing exception counts as finished: the command is removed and disposed like
            // a completed one.
            Log.Info(ex, "Failed to process the command: {0}. Exception: {1}.", command.Name, ex.getMessage());
        }
        commandStorage.Remove(command);
        ResetCommandProcessing(true);
    }

    @Override
    public ClientCommandData TryGetData() {
        // Callers must check HasData first. An empty storage is a state error.
        StateChecks.IsTrue(HasData(), "Invalid state. No data available.");
        UpdateHasData(false);
        // Takes the first item without removing it. Removal happens only in DataProcessed or
        // DataProcessingFailed.
        command = commandStorage.TryGetFirst();
        StateChecks.NotNull(command);
        return command.GetData();
    }
}

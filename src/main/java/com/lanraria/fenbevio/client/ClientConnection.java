/*
 * Ties a ClientProcessor to a list of data sources and sends client commands through it. The
 * constructor puts the one-command data source first, appends any extra sources, registers every
 * source with the processor's data-source registry and points the processor back at this
 * connection. OpenAsync starts the processor and waits up to 25 seconds for it to connect.
 * SendCommandAsync queues a command on the one-command source and turns failures into command
 * exceptions. Disposal detaches and disposes the processor and disposes every source, after which
 * open, start and send throw IllegalStateException.
 */
package com.lanraria.fenbevio.client;

import bolts.Task;

import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandException;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.client.commands.ServerCommandException;
import com.lanraria.fenbevio.datasource.OneCommandSyncDataSource;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.net.IDisposable;
import com.lanraria.fenbevio.net.IDisposableAsync;
import com.lanraria.fenbevio.net.datasource.IDataSourceT;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;

import validation.ArgumentChecks;

@SuppressWarnings({"Annotator"})
public class ClientConnection extends IClientCommandSender implements IDisposableAsync {

    // Set by CloseAsync and never cleared again; ThrowIfDisposed checks it.
    private boolean disposed;

    // The one-command source is always at index 0, and this is the list CloseAsync disposes.
    private final List<IDataSourceT<ClientCommandData,ClientCommandResult>> dataSources = new ArrayList<>(10);

    private final ILogger Log;

    private final OneCommandSyncDataSource oneCommandDs;

    public ClientProcessor Processor;

    public IClientConnectionContext Context;

    public final IClientCommandFactory CommandFactory;

    ClientConnection(ILoggerFactory logFactory,
                             OneCommandSyncDataSource ds,
                             ClientProcessor processor,
                             IClientCommandFactory commandFactory,
                             List<IDataSourceT<ClientCommandData, ClientCommandResult>> extendsDataSources) {
        super(commandFactory);

        // commandFactory is not checked here and has already been handed to the base constructor.
        ArgumentChecks.CheckNotNull(processor, "Processor");
        ArgumentChecks.CheckNotNull(ds, "oneCommandDs");
        ArgumentChecks.CheckNotNull(logFactory, "logFactory");

        Processor = processor;
        Context = new ClientConnectionContext();
        CommandFactory = commandFactory;

        oneCommandDs = ds;
        dataSources.add(oneCommandDs);

        if (extendsDataSources != null) {
            dataSources.addAll(extendsDataSources);
        }

        // The one-command source and any extra sources are all registered with the processor.
        for(final IDataSourceT val : dataSources) {
            //noinspection unchecked
            Processor.GetDataSourceRegistry().Register(val);
        }

        // Back-reference to this connection; CloseAsync clears it before disposing the processor.
        Processor.SetConnection(this);

        Log = logFactory.Create("RemoteClient.WebSockets.ClientConnection");
        Log.Info("Created");
    }

    private Task CloseAsync()
    {
        disposed = true;

        // On a second close Processor is already null, so this returns a completed task and the
        // sources are not disposed twice.
        if (Processor == null) return Task.forResult(null);

        Processor.SetConnection(null);

        // The task returned here is not waited on before the data sources below are disposed.
        Processor.DisposeAsync();
        Processor = null;

        for(final IDisposable ds : dataSources) {
            ds.Dispose();
        }

        Log.Info("Connection closed");
        return Task.forResult((Object)null);
    }

    private void ThrowIfDisposed() {
        if (disposed) throw new IllegalStateException("ClientConnection");
    }

    @Override
    public Task DisposeAsync() {
        Log.Info("Disposing connection");

        return CloseAsync();
    }

    Task OpenAsync() {
        ThrowIfDisposed();

        // onSuccessTask and onSuccess skip their steps when an earlier step faults, so "Opened" is
        // logged only after start and the 25-second connect wait both succeed.
        return Processor.StartAsync().onSuccessTask(task -> Processor.WaitConnectedAsync(Duration.standardSeconds(25)))
                .onSuccess(task -> {
                    Log.Info("Opened");
                    return task;
                });
    }

    @Override
    public Task SendCommandAsync(final ClientCommandBase cmd, final String messageAddress) {
        ArgumentChecks.CheckNotNull(cmd,"command");
        ThrowIfDisposed();

        // The log step runs only on success; continueWith then receives either that result or the
        // original fault.
        return oneCommandDs.AddCommandAsync(cmd, messageAddress).onSuccess(task -> {

            Log.Info("Sent command {0}", cmd);

            return null;
        }).continueWith(task -> {

            // Server and command exceptions are rethrown unchanged; any other error is wrapped in
            // a ClientCommandException carrying the command name, code 11001 and the original
            // message.
            if (task.isFaulted()) {
                Throwable ex = task.getError();
                if (ex instanceof ServerCommandException)
                    throw (ServerCommandException)ex;
                if (ex instanceof CommandException)
                    throw (CommandException)ex;
                throw new ClientCommandException(cmd.Name, 11001, ex.getMessage(), ex);
            }
            return null;
        });
    }

    // Unlike OpenAsync, this starts the processor without waiting for it to connect.
    Task StartAsync()
    {
        ThrowIfDisposed();
        return Processor.StartAsync();
    }
}

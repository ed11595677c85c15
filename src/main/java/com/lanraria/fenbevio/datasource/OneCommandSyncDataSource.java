/*
 * Runs a single client command at a time through the data-source pipeline and gives the caller a
 * Task that completes when the command is done. AddCommandAsync takes a one-slot semaphore, stores
 * the command and address, and creates a TaskCompletionSource. The processing side then calls
 * TryGetData, followed by DataProcessed or one of the failure callbacks. Every outcome ends in
 * ResetCommandProcessing, which clears the command, completes that source, and frees the
 * semaphore. The caller's task is bounded by the execution timeout and the cancellation token, and
 * it rethrows any exception a callback stored in dataProcessingException. A command that needs
 * several round trips stays in place until IsCompleted reports true.
 */
package com.lanraria.fenbevio.datasource;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.lanraria.fenbevio.client.CommandException;
import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.client.commands.ServerCommandException;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.net.TaskTools;
import com.lanraria.fenbevio.net.datasource.SendingFailedException;
import com.lanraria.fenbevio.net.datasource.TargetException;
import com.lanraria.fenbevio.net.jsonrpc.JsonRpcTargetException;

import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.Duration;

import validation.ArgumentChecks;
import validation.StateChecks;

public class OneCommandSyncDataSource extends DataSourceBase<ClientCommandData, ClientCommandResult> implements IBlockable {
	private static final String LogFacility = "RemoteClient.DataSource.OneCommandSync";
    private final Duration excecutionTimeout;
    private final CancellationToken cancellationToken;

	private ClientCommandBase command;
	private String messageAddress;
	private CommandException dataProcessingException;
	/**
	 * Created by AddCommandAsync; ResetCommandProcessing dereferences it, so it must have been
	 * called at least once before any callback arrives.
	 */
	private TaskCompletionSource dataProcessedEvent = null;

    public OneCommandSyncDataSource(ILoggerFactory loggerFactory, Duration excecutionTimeout, CancellationToken cancellationToken) {
		super(loggerFactory.Create(LogFacility), "OneCommand");
        ArgumentChecks.checkNotNull(loggerFactory, "loggerFactory");
        this.cancellationToken = cancellationToken;
        this.excecutionTimeout = excecutionTimeout;
	}

	/**
	 * 0 means free and 1 means taken; getAndSet(1) acts as a non-blocking try-acquire.
	 */
	private final AtomicReference<Integer> dataProcessSemaphore = new AtomicReference<>(0);

	private void ResetCommandProcessing() {
        command = null;
        // The command is cleared first, so HasData reports false here.
        UpdateHasData(HasData());
        // trySetResult makes a second reset harmless, for example the timeout continuation
        // resetting after a callback already did.
        dataProcessedEvent.trySetResult(null);

		// Released last, after the command is gone, so a waiting AddCommandAsync retry finds a
		// clean state.
		dataProcessSemaphore.set(0);
		Log.Info("Released semaphore.");
	}

    private Task WaitForTaskAndThrowAsync(Task taskToWait, String errorText) {
        return TaskTools.WithTimeout(taskToWait, this.excecutionTimeout, this.cancellationToken, "OneCommandWaitForTask");
    }

    public Task AddCommandAsync(ClientCommandBase command, String messageAddress) {
        // The timeout in whole seconds doubles as the number of one-second retries for a busy
        // semaphore: 30 s allows 30 retries, and 1 500 ms truncates to 1.
        return AddCommandAsync(command, messageAddress, (int) excecutionTimeout.getStandardSeconds());
    }

    @Override
    public void Close() {
        super.Close();
    }

    @Override
    public void DataProcessingFailed(TargetException ex) {
        ArgumentChecks.checkNotNull(ex, "ex");

		// The JSON-RPC error code is preferred when present, otherwise the exception's own code;
		// both branches overwrite the initial 1.
		int code = 1;
		JsonRpcTargetException jsonEx = ex instanceof JsonRpcTargetException ? (JsonRpcTargetException)ex : null;
		if (jsonEx != null) {
			code = jsonEx.JsonRpcErrorCode.getValue();
		} else {
			code = ex.GetCode();

		}

		// Stored before the reset so the caller's continuation, which runs after the completion
		// source finishes, rethrows it.
		dataProcessingException = new ServerCommandException(ex.GetTargetName(), code, ex.getMessage(), ex);
		ResetCommandProcessing();
	}

	@Override
	public void DataSendingFailed(SendingFailedException ex) {
        ArgumentChecks.checkNotNull(ex, "ex");

		dataProcessingException = new CommandException(
				ex.GetTargetName(),
				1,
				ex.getMessage(),
				ex
		);
		ResetCommandProcessing();
	}

	@Override
	public String GetAddress() {
		return messageAddress;
	}

	@Override
	public Type GetResultType() {
        StateChecks.checkInitialized(command);
		return command.GetResultType();
	}

	@Override
	public String GetTarget() {
		// Only valid while a command is pending; command is null otherwise.
		return command.Name;
	}

	@Override
	public boolean HasData() {
		return this.command != null;
	}

	@Override
	public boolean CanBeBlockedNow() {
		return false;
	}

	private Task AddCommandAsync(ClientCommandBase command, String messageAddress, int secondsToWaitForAcquiredResource) {
		ArgumentChecks.checkNotNull(command, "command");

		Log.Trace("Waiting for semaphore... Command: {0}.", command);
		// Only the caller that flips 0 to 1 proceeds; all others go to the retry branch.
		boolean semaphoreAcquired = dataProcessSemaphore.getAndSet(1) == 0;
		if (semaphoreAcquired) {
			// Holding the semaphore implies no command is pending.
			StateChecks.checkUninitialized(this.command);
			this.command = command;
			this.messageAddress = messageAddress;
			// Clears any error left by the previous command so it is not rethrown for this one.
			this.dataProcessingException = null;
			dataProcessedEvent = new TaskCompletionSource();
			UpdateHasData(HasData());
			Log.Trace("Added command. Waiting for sending... Command: {0}", command);
			// A fault or cancellation here means no callback finished the command, so the
			// continuation resets state itself to release the semaphore. A timeout is rethrown as
			// a TimeoutException naming the command; other faults are wrapped in a
			// CommandException.
			return WaitForTaskAndThrowAsync(dataProcessedEvent.getTask(), "Could not send a command to server")
					.continueWith(new Continuation() {
						@Override
						public Object then(Task task) throws Exception {
							if (task.isFaulted()) {
								Exception e = task.getError();
								Log.Error(e, "Failed to send command. Command: {1}. Exception: {0}", e.getMessage(), command);
								ResetCommandProcessing();
								if (e instanceof TimeoutException) {
									throw new TimeoutException(MessageFormat.format("Failed to send a command: {0}. Timeout.", command));
								}
								throw new CommandException(command.Name, 0, "Failed to send the command.", e);
							}
							if (task.isCancelled()) {
								ResetCommandProcessing();
								throw new CancellationException();
							}

							Log.Trace("Waiting for the sending completed. Command: {0}", command);
							// Read only after the completion source has finished, which happens
							// after the callback stored any error.
							CommandException exceptionFromDataProcessing = dataProcessingException;
							if (exceptionFromDataProcessing != null) {
								throw exceptionFromDataProcessing;
							}
							return null;
						}
					}, cancellationToken);
		} else if (secondsToWaitForAcquiredResource > 0) {
			// retry once per second until the semaphore is free
			return Task.delay(1000, cancellationToken)
					.onSuccessTask(new Continuation() {
						@Override
						public Task then(Task task) throws Exception {
							return AddCommandAsync(command, messageAddress, secondsToWaitForAcquiredResource - 1);
						}
					}, cancellationToken);
		} else {
			return Task.forError(new TimeoutException("Cannot send a command. Only one command can be processed at once"));
		}
	}

	@Override
	public void DataProcessed(ClientCommandResult resultData) {
		// A local copy, because ResetCommandProcessing nulls the field.
		ClientCommandBase tmpCommand = this.command;
		if (tmpCommand != null) {
			try {
				tmpCommand.ProcessResult(resultData);

				// A command that is not yet complete stays pending, so HasData remains true and
				// TryGetData sends its next step.
				if (!tmpCommand.IsCompleted()) {
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// A processing error is stored and the command is reset, so the caller's task
				// fails with it.
				dataProcessingException = new CommandException(tmpCommand.Name, 1, ex.getMessage(), ex);
			}
		}
		// Also reached when no command is pending, which completes the source and frees the
		// semaphore again.
		ResetCommandProcessing();
	}

	@Override
	public ClientCommandData TryGetData() {
        // Callers must check HasData first.
        StateChecks.checkState(HasData(), "Invalid state. No data available.");

		return command.GetData();
	}
}

/*
 * Uploads log messages collected by RemoteLogHandler to the server's sendLog target in packets,
 * and deletes them locally once the server has accepted them. A listener on MessageWritten sets
 * the has-data flag whenever a message is written. TryGetData then reads up to a settings-defined
 * number of messages and records the id range it read in firstSent/lastSent. It keeps the built
 * LogsClientCommand in command until DataProcessed or a failure callback. On success that id range
 * is deleted, the server's limits are stored in the settings, and the local store is trimmed. On
 * failure nothing is deleted, so the same messages are sent again. Either way
 * ResetCommandProcessing recomputes the flag from the store and drops the command.
 */
package com.lanraria.fenbevio.datasource;

import com.lanraria.fenbevio.RemoteLogHandler;
import com.lanraria.fenbevio.blackboard.BlackboardException;
import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.client.commands.LogMessageCommandResult;
import com.lanraria.fenbevio.client.commands.LogsClientCommand;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.net.datasource.SendingFailedException;
import com.lanraria.fenbevio.net.datasource.TargetException;

import functional.Action1;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joda.time.Duration;

import validation.ArgumentChecks;
import validation.StateChecks;

public class MachineLogsDataSource extends DelayedDataSource<ClientCommandData, ClientCommandResult> {
	private static final String LogFacility = "RemoteClient.DataSource.MachineLogs";

	private static final Duration MinDelayBetweenPackets = Duration.standardMinutes(1);
	private static final Duration DelayAfterHasDataChangedBeforeSendPacket = Duration.standardSeconds(5);

	/**
	 * nextInt(120) yields 0..119, so the startup delay is 30 to 149 seconds; it is computed once
	 * when the class loads and shared by every instance.
	 */
	private final static Duration StartupDelay = Duration.standardSeconds((new Random()).nextInt(120) + 30);
    private final MachineLogsDataSourceSettings settings;

	/**
	 * Filled in by getMessages during TryGetData and later passed to deleteMessages as the range
	 * to remove; a null value becomes -1 there.
	 */
	private Ref<Long> firstSent = new Ref<>(null);
	private Ref<Long> lastSent = new Ref<>(null);

	private final RemoteLogHandler logManager;
	private ClientCommandBase command;

	public MachineLogsDataSource(ILoggerFactory loggerFactory,
								 RemoteLogHandler logManager,
								 MachineLogsDataSourceSettings settings) {
		// The initial has-data state is whether at least one message passes the current ignore
		// filter; the helper is static because it runs before the fields are assigned.
		super(loggerFactory.Create(LogFacility), "Logs",
				new DelayStrategy(StartupDelay, MinDelayBetweenPackets, DelayAfterHasDataChangedBeforeSendPacket, false),
				HasDataInSource(logManager, settings.CreateFilter())
		);
		ArgumentChecks.checkNotNull(loggerFactory, "loggerFactory");
		ArgumentChecks.checkNotNull(logManager, "logManager");
		ArgumentChecks.checkNotNull(settings, "settings");
		this.logManager = logManager;
		this.settings = settings;
		// The listener stays registered until Close removes it.
		logManager.MessageWritten.addListener(OnMessageAdded);
	}

	private static boolean HasDataInSource(RemoteLogHandler logHandler, RemoteLogHandler.Predicate filter) {
		// Asks for at most one message and passes fresh Refs, so the recorded send range in
		// firstSent/lastSent is not touched.
		List<RemoteLogHandler.LogMessage> firstMessage = logHandler.getMessages(1, filter, new Ref<Long>(null), new Ref<Long>(null));
		return firstMessage.size() > 0;
	}

	private void ResetCommandProcessing() {
		// Recomputing from the store means messages that did not fit into the last packet trigger
		// another one.
		UpdateHasData(HasDataInSource(logManager, settings.CreateFilter()));
		command = null;
	}

	private void SaveSettings(LogMessageCommandResult result) {
		try {
			// The packet size from the server is capped at 200 here and raised to at least 100 by
			// GetMaxMessageCountInPacket: 500 is stored as 200, while 50 is stored as 50 and read
			// back as 100. A blackboard failure is only printed.
			settings.Update(
					Math.min(result.MaxMessagesInPacket, 200),
					result.MaxStoredMessages,
					result.IgnoredFacilities,
					result.IgnoredLevels
			);
		} catch (BlackboardException ex) {
			ex.printStackTrace();
		}
	}

	private final Action1<RemoteLogHandler.LogMessage> OnMessageAdded = new Action1<RemoteLogHandler.LogMessage>() {

		@Override
		public void Handle(RemoteLogHandler.LogMessage logMessage) {
			// Marks data for every written message, including ones the ignore filter will later
			// drop.
			UpdateHasData(true);
		}
	};


	@Override
	public void Close() {
		super.Close();
		logManager.MessageWritten.removeListener(OnMessageAdded);
	}

    @Override
    public void DataProcessingFailed(TargetException ex) {
        // A failure is only valid while a packet is outstanding; nothing is deleted, so the same
        // messages are read again for the next packet.
        StateChecks.checkInitialized(command);
        ArgumentChecks.checkNotNull(ex, "ex");

        ResetCommandProcessing();
    }

	@Override
	public void DataSendingFailed(SendingFailedException ex) {
        StateChecks.checkInitialized(command);
        ArgumentChecks.checkNotNull(ex, "ex");

        ResetCommandProcessing();
	}

	@Override
	public Type GetResultType() {
        StateChecks.checkInitialized(command);
		return command.GetResultType();
	}

	@Override
	public String GetAddress() {
		return null;
	}

	@Override
	public String GetTarget() {
		return "sendLog";
	}

	@Override
	public void DataProcessed(ClientCommandResult resultData) {
		StateChecks.checkInitialized(command);

		try {
			// A failure here is only logged; the sent range is still deleted below.
			command.ProcessResult(resultData);
		} catch (Exception ex) {
			Log.Info(ex, "Failed to process a command result. Exception: {0}.", ex.getMessage());
		}

		long firstId = firstSent.get() == null ? -1L : firstSent.get().longValue();
		long lastId = lastSent.get() == null ? -1L : lastSent.get().longValue();
		logManager.deleteMessages(firstId, lastId);

		// The cast assumes the server answered sendLog with a LogMessageCommandResult; any other
		// type throws ClassCastException.
		LogMessageCommandResult logStatus = (LogMessageCommandResult)resultData;
		// A positive server-requested pause replaces the one-minute gap set in TryGetData; zero or
		// a negative value keeps that gap.
		if (logStatus.NextPacketDelayInMinutes > 0) {
			SetDelaying(Duration.standardMinutes(logStatus.NextPacketDelayInMinutes));
		}
		SaveSettings(logStatus);
        // Trims the store to the configured maximum; the second argument is max/10+1 capped at
        // 1000, so 10000 gives 1000 and 5000 gives 501.
        logManager.limitMessagesTo(settings.GetMaxStoredMessageCount(), Math.min(settings.GetMaxStoredMessageCount() / 10 + 1, 1000));

		ResetCommandProcessing();
	}

	@Override
	public ClientCommandData TryGetData() {
		// Cleared before reading; ResetCommandProcessing sets it again after the outcome is known.
		UpdateHasData(false);

        RemoteLogHandler.Predicate keepFilter = settings.CreateFilter();
        // The read is unfiltered so firstSent/lastSent span every message read; ignored messages
        // are dropped from the packet below but still fall inside the range passed to
        // deleteMessages after success.
        List<RemoteLogHandler.LogMessage> messages = logManager.getMessages(settings.GetMaxMessageCountInPacket(), null, firstSent, lastSent);
        if (keepFilter != null) {
            ArrayList<RemoteLogHandler.LogMessage> actualMessages = new ArrayList<>(messages.size());
            for (RemoteLogHandler.LogMessage message : messages) {
                if (keepFilter.call(message)) {
                    actualMessages.add(message);
                }
            }
            messages = actualMessages;
        }

		// Kept until a result or failure callback, which the GetResultType and callback checks
		// require.
		command = new LogsClientCommand(messages);
		ClientCommandData commandData = command.GetData();

		// Enforces at least one minute before the next packet, which a server-requested pause may
		// lengthen later.
		SetDelaying(MinDelayBetweenPackets);
		return commandData;
	}

}

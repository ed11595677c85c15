/*
 * Uploads performance counter samples from a PerformanceMonitor to the server's
 * sendPerformanceData target. A SampleAdded listener sets the has-data flag. After the delay
 * strategy allows it, TryGetData builds a PerformanceDataClientCommand limited by
 * MaxValuesInPacket and keeps it in command until a result or failure arrives. A server-side
 * failure discards the sent values through the command, while a transport failure keeps them for
 * the next packet. A success passes the result to the command. Each outcome then recomputes the
 * flag from the monitor and drops the command.
 */
package com.lanraria.fenbevio.datasource;

import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.client.commands.PerformanceDataClientCommand;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.net.datasource.SendingFailedException;
import com.lanraria.fenbevio.net.datasource.TargetException;
import com.lanraria.fenbevio.performance.CounterData;
import com.lanraria.fenbevio.performance.CounterDefinition;
import com.lanraria.fenbevio.performance.CounterSample;
import com.lanraria.fenbevio.performance.PerformanceMonitor;

import functional.Action2;

import java.lang.reflect.Type;
import java.util.Random;

import org.joda.time.Duration;

import validation.ArgumentChecks;
import validation.StateChecks;

public class PerformanceSystemDataSource extends DelayedDataSource<ClientCommandData, ClientCommandResult> {
    private static final String LogFacility = "RemoteClient.DataSource.PerformanceSystem";

    private static final int MaxValuesInPacket = 100;
    private static final Duration MinDelayBetweenPackets = Duration.standardMinutes(2);
    private static final Duration DelayAfterHasDataChangedBeforeSendPacket = Duration.standardSeconds(5);
    /**
     * Computed once when the class loads: 30 to 149 seconds, shared by every instance.
     */
    private final static Duration StartupDelay = Duration.standardSeconds((new Random()).nextInt(120) + 30);

    private final PerformanceMonitor performanceMonitor;
    private PerformanceDataClientCommand command;

    public PerformanceSystemDataSource(ILoggerFactory loggerFactory, PerformanceMonitor performanceMonitor) {
        super(loggerFactory.Create(LogFacility), "PerformanceSystem",
                new DelayStrategy(StartupDelay, MinDelayBetweenPackets, DelayAfterHasDataChangedBeforeSendPacket, true),
                HasDataInSource(performanceMonitor)
        );
        ArgumentChecks.checkNotNull(loggerFactory, "loggerFactory");
        ArgumentChecks.checkNotNull(performanceMonitor, "performanceMonitor");

        this.performanceMonitor = performanceMonitor;
        performanceMonitor.SampleAdded.addListener(OnSampleAdded);
    }

    private static boolean HasDataInSource(PerformanceMonitor performanceMonitor) {
        for (CounterData counterData : performanceMonitor.GetCounterData()) {
            // Returns true at the first counter with samples; an empty counter list gives false.
            if (counterData.Data.length > 0) {
                return true;
            }
        }
        return false;
    }

    private final Action2<CounterDefinition, CounterSample> OnSampleAdded = new Action2<CounterDefinition, CounterSample>() {
        @Override
        public void Handle(CounterDefinition counterDefinition, CounterSample counterSample) {
            // Any new sample marks data; the packet itself is built later in TryGetData.
            UpdateHasData(true);
        }
    };

    private void RemoveSentData() {
        command.RemoveSentData();
    }

    private void ResetCommandProcessing() {
        UpdateHasData(HasDataInSource(performanceMonitor));
        command = null;
    }

    @Override
    public void Close() {
        super.Close();
        performanceMonitor.SampleAdded.removeListener(OnSampleAdded);
    }

    @Override
    public void DataProcessingFailed(TargetException ex) {
        StateChecks.checkInitialized(command);
        ArgumentChecks.checkNotNull(ex, "ex");

        // The server rejected the packet, so its values are removed through the command instead of
        // being sent again.
        RemoveSentData();

        ResetCommandProcessing();
    }

    @Override
    public void DataSendingFailed(SendingFailedException ex) {
        StateChecks.checkInitialized(command);
        ArgumentChecks.checkNotNull(ex, "ex");

        // A transport failure leaves the values in the monitor, so they go out in a later packet.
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
        return "sendPerformanceData";
    }

    @Override
    public Duration NextDataTime() {
        return super.NextDataTime();
    }

    @Override
    public void DataProcessed(ClientCommandResult resultData) {
        StateChecks.checkInitialized(command);

        // The command handles the result; the reset that follows decides from what remains in the
        // monitor whether another packet is due.
        command.ProcessResult(resultData);

        ResetCommandProcessing();
    }

    @Override
    public ClientCommandData TryGetData() {
        // A call made while the delay is still running is only logged; the packet is built anyway.
        if (NextDataTime().getMillis() > Duration.ZERO.getMillis()) {
            Log.Warn("GetData in spite of delay. Delay {0}", NextDataTime());
        }

        // Cleared before building the packet; ResetCommandProcessing sets it again after the
        // outcome.
        UpdateHasData(false);

        // Kept so GetResultType and the callbacks can reach the same command.
        command = new PerformanceDataClientCommand(performanceMonitor, MaxValuesInPacket);

        return command.GetData();
    }
}

/*
 * Sends statistic samples held by a StatisticManager to the sendStatisticData target, with timing
 * left to DelayedDataSource and its DelayStrategy. The has-data flag starts from a scan of the
 * manager and is raised by each SampleAdded event. TryGetData clears the flag and builds a command
 * from the manager. A result callback then settles that command and sets the flag from a fresh
 * scan, so samples still held stay pending.
 */
package com.lanraria.fenbevio.datasource;

import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.client.commands.StatisticDataClientCommand;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.net.datasource.SendingFailedException;
import com.lanraria.fenbevio.net.datasource.TargetException;
import com.lanraria.fenbevio.statistic.StatisticManager;
import com.lanraria.fenbevio.statistic.StatisticSample;
import com.lanraria.fenbevio.statistic.StreamData;

import java.lang.reflect.Type;
import java.util.Random;

import org.joda.time.Duration;

import validation.ArgumentChecks;
import validation.StateChecks;

import functional.Action1;

public class StatisticDataSource extends DelayedDataSource<ClientCommandData, ClientCommandResult> {
  private static Duration DelayBetweenPackets = Duration.standardMinutes(1);
  /**
   * Drawn once when the class loads, so every instance shares it: 30 seconds plus 0 to 119, for
   * example 75 seconds when nextInt returns 45.
   */
  private static final Duration StartupDelay = Duration.standardSeconds(30 + new Random().nextInt(120));
  private static final String LogFacility = "RemoteClient.DataSource.Statistics";
  private final StatisticManager statisticManager;
  private StatisticDataClientCommand command;

  private final Action1<StatisticManager> OnSampleAdded = new Action1<StatisticManager>() {

    @Override
    public void Handle(StatisticManager t) {
      StatisticDataSource.this.UpdateHasData(true);
    }
  };

  public StatisticDataSource(ILoggerFactory loggerFactory, StatisticManager statisticManager) {
    super(loggerFactory.Create(LogFacility),
            "Statistic",
            new DelayStrategy(StartupDelay, DelayBetweenPackets, Duration.ZERO, false),
            HasDataInSource(statisticManager));

    ArgumentChecks.notNull(loggerFactory, "loggerFactory");
    ArgumentChecks.notNull(statisticManager, "statisticManager");

    this.statisticManager = statisticManager;
    statisticManager.SampleAdded.addListener(OnSampleAdded);
  }

  /**
   * True as soon as one stream has a non-null, non-empty sample array. An empty stream array, or
   * streams holding only null or empty arrays, gives false.
   */
  private static boolean HasDataInSource(StatisticManager statisticManager) {
    StreamData[] streamsData = statisticManager.GetData();
    for (StreamData data : streamsData) {
      StatisticSample[] samples = data.Data;
      if (samples != null && samples.length > 0) {
        return true;
      }
    }
    return false;
  }

  private void RemoveSentData() {
    this.command.RemoveSentData();
  }

  private void ResetCommandProcessing() {
    UpdateHasData(HasDataInSource(this.statisticManager));
    this.command = null;
  }

  @Override
  public void Close() {
    super.Close();
    statisticManager.SampleAdded.removeListener(OnSampleAdded);
  }

  @Override
  public void DataProcessingFailed(TargetException ex) {
    StateChecks.notNull(command);
    ArgumentChecks.notNull(ex, "ex");
    // Only the target-rejection path asks the command to drop what it sent. A sending failure
    // leaves the samples in the manager.
    this.RemoveSentData();
    this.ResetCommandProcessing();
  }

  @Override
  public void DataSendingFailed(SendingFailedException ex) {
    StateChecks.notNull(command);
    ArgumentChecks.notNull(ex, "ex");
    this.ResetCommandProcessing();
  }

  @Override
  public Type GetResultType() {
    StateChecks.notNull(command);
    return this.command.GetResultType();
  }

  @Override
  public String GetTarget() {
    return "sendStatisticData";
  }

  @Override
  public String GetAddress() {
    return null;
  }

  @Override
  public void DataProcessed(ClientCommandResult result) {
    StateChecks.notNull(command);
    this.command.ProcessResult(result);
    this.ResetCommandProcessing();
  }

  @Override
  public ClientCommandData TryGetData() {
    StateChecks.check(HasData(), "Invalid state. No data available.");
    // The flag is cleared before the command is built, so a SampleAdded event arriving during that
    // build sets it back to true instead of being overwritten.
    UpdateHasData(false);
    this.command = new StatisticDataClientCommand(this.statisticManager);
    return this.command.GetData();
  }
}

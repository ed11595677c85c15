/*
 * Feeds stored session events to the sendStatus target in batches of at most 50. A storage
 * listener raises the has-data flag whenever an event is added. TryGetData wraps the first stored
 * events in a command. One of the three result callbacks then settles that command and recomputes
 * the flag from storage. Every callback requires a command left by an earlier TryGetData call.
 */
package com.lanraria.fenbevio.datasource;

import events.StatusEvent;

import com.lanraria.fenbevio.client.SessionEventStorage;
import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.client.commands.SessionEventClientCommand;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.net.datasource.SendingFailedException;
import com.lanraria.fenbevio.net.datasource.TargetException;

import java.lang.reflect.Type;
import java.util.List;

import validation.ArgumentChecks;
import validation.StateChecks;

import functional.Action2;
import functional.Holder;

public class SessionEventsDataSource extends DataSourceBase<ClientCommandData, ClientCommandResult> {
  private static final String LogFacility = "RemoteClient.DataSource.SessionEvents";
  /**
   * Upper bound per packet: if every round succeeds, 120 stored events go out as 50, 50 and then
   * 20.
   */
  private final int MaxEventsInPacket = 50;
  private SessionEventClientCommand command;
  private SessionEventStorage eventStorage;

  public SessionEventsDataSource(ILoggerFactory factory, SessionEventStorage eventStorage) {
    super(factory.Create(LogFacility), "SessionEvents");

    ArgumentChecks.notNull(factory, "loggerFactory");
    ArgumentChecks.notNull(eventStorage, "eventStorage");

    this.eventStorage = eventStorage;
    // The listener field is already set here, because instance field initializers run after super
    // returns and before this body, whatever their position in the class.
    eventStorage.ItemAdded.addListener(OnNewItemAsync);
  }

  private Action2<Object, Holder<StatusEvent>> OnNewItemAsync = new Action2<Object, Holder<StatusEvent>>() {
    @Override
    public void Handle(Object t, Holder<StatusEvent> u) {
      SessionEventsDataSource.this.UpdateHasData(true);
    }
  };

  @Override
  public void Close() {
    super.Close();
    this.eventStorage.ItemAdded.removeListener(OnNewItemAsync);
  }

  @Override
  public void DataProcessingFailed(TargetException ex) {
    StateChecks.notNull(command);
    ArgumentChecks.notNull(ex, "ex");
    // Events the target rejected are removed just like processed ones, so they are not offered
    // again.
    this.eventStorage.Remove(this.command.GetEvents());
    this.ResetCommandProcessing();
  }

  @Override
  public void DataSendingFailed(SendingFailedException ex) {
    StateChecks.notNull(command);
    ArgumentChecks.notNull(ex, "ex");
    this.ResetCommandProcessing();
  }

  /**
   * Sending failures end up here without removing anything from storage, so the same events are offered
   * again in the next round. The has-data flag is recomputed from storage.
   */
  private void ResetCommandProcessing() {
    this.command = null;
    UpdateHasData(HasData());
  }

  @Override
  public Type GetResultType() {
    StateChecks.notNull(command);
    return this.command.GetResultType();
  }

  @Override
  public String GetTarget() {
    return "sendStatus";
  }

  @Override
  public String GetAddress() {
    return null;
  }

  @Override
  public boolean HasData() {
    return !this.eventStorage.IsEmpty();
  }

  @Override
  public void DataProcessed(ClientCommandResult result) {
    StateChecks.notNull(command);
    // The result is handed to the command before the sent events leave storage.
    this.command.ProcessResult(result);
    this.eventStorage.Remove(this.command.GetEvents());
    this.ResetCommandProcessing();
  }

  @Override
  public ClientCommandData TryGetData() {
    StateChecks.check(HasData(), "Invalid state. No data available.");
    // The command keeps this batch, so the callbacks later remove exactly these events and not
    // whatever is first in storage by then.
    List<StatusEvent> events = this.eventStorage.TryGetFirst(this.MaxEventsInPacket);
    this.command = new SessionEventClientCommand(events);
    return this.command.GetData();
  }
}

package com.lanraria.fenbevio.client.commands;

import com.google.gson.annotations.SerializedName;

import events.StatusEvent;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.DateTimeConvert;
import com.lanraria.fenbevio.jobs.ClientCommandBase;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import validation.ArgumentChecks;

public class SessionEventClientCommand extends ClientCommandBase {
  public static final String MethodName = "sendStatus";

  private final List<StatusEvent> events;

  public SessionEventClientCommand(List<StatusEvent> events) {
    super(MethodName, 1);
    ArgumentChecks.notNull(events, "events");

    this.events = events;
  }

  class SessionEvent {
    @SerializedName("source")
    public String Source;

    @SerializedName("type")
    public String Type;

    @SerializedName("time")
    public String Time;
  }

  @Override
  public ClientCommandData GetData() {
    List<SessionEvent> data = new ArrayList<SessionEvent>();

    for (StatusEvent statusEvent : events) {
      SessionEvent dataElement = new SessionEvent();
      dataElement.Source = statusEvent.getSource();
      dataElement.Type = statusEvent.getType().toString();
      dataElement.Time = DateTimeConvert.toISO8601String(statusEvent.getTime().toDate());

      data.add(dataElement);
    }
    ClientCommandData cmdData = new ClientCommandData(MethodName);
    cmdData.AddDataElement(data);

    return cmdData;
  }

  public List<StatusEvent> GetEvents() {
    return events;
  }

  @Override
  public void ProcessResult(ClientCommandResult result) {
    ArgumentChecks.notNull(result, "result");

    CountClientCommandResult typedResult = (CountClientCommandResult) result;

    isCompleted = true;
  }

  @Override
  public Type GetResultType() {
    return new TypeToken<CountClientCommandResult>() {
    }.getType();
  }

}

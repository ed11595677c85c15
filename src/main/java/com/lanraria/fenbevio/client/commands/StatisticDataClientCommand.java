package com.lanraria.fenbevio.client.commands;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.net.DateTimeConsts;
import com.lanraria.fenbevio.statistic.StatisticManager;
import com.lanraria.fenbevio.statistic.StreamData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import validation.ArgumentChecks;

public class StatisticDataClientCommand extends ClientCommandBase {
  public static final String MethodName = "sendStatisticData";

  private final StatisticManager manager;
  private DateTime LatestDateTime;

  public StatisticDataClientCommand(StatisticManager manager) {
    super(MethodName, 1);
    ArgumentChecks.notNull(manager, "manager");

    this.manager = manager;
  }

  @Override
  public ClientCommandData GetData() {
    LatestDateTime = DateTimeConsts.MinValue;

    List<StreamData> data = new ArrayList<StreamData>();

    for (StreamData stream : manager.GetData()) {
      if (stream.Data.length != 0) {
        data.add(stream);

        DateTime time = stream.Data[stream.Data.length - 1].TimeStamp;
        if (time.getMillis() > LatestDateTime.getMillis()) {
          LatestDateTime = time;
        }
      }
    }

    ClientCommandData cmdData = new ClientCommandData(MethodName);
    cmdData.AddDataElement(data);

    return cmdData;
  }

  @Override
  public void ProcessResult(ClientCommandResult result) {
    isCompleted = true;

    ArgumentChecks.notNull(result, "result");

    CountClientCommandResult typedResult = (CountClientCommandResult) result;

    RemoveSentData();
  }

  @Override
  public Type GetResultType() {
    return new TypeToken<CountClientCommandResult>() {
    }.getType();
  }

  public void RemoveSentData() {
    if (LatestDateTime.getMillis() != DateTimeConsts.MinValue.getMillis()) {
      manager.ClearData(LatestDateTime);
    }
  }
}

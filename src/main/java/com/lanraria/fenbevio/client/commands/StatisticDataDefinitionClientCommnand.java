package com.lanraria.fenbevio.client.commands;

import com.google.gson.annotations.SerializedName;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.statistic.StatisticManager;
import com.lanraria.fenbevio.statistic.StreamDefinition;

import java.lang.reflect.Type;

import validation.ArgumentChecks;

public class StatisticDataDefinitionClientCommnand extends ClientCommandBase {
  public static final String MethodName = "getStatisticDataDefinition";

  private class StatisticDataDefinitionResult extends ClientCommandResult {
    @SerializedName("definition")
    public StreamDefinition[] Definitions;
  }

  private final StatisticManager manager;

  public StatisticDataDefinitionClientCommnand(StatisticManager manager) {
    super(MethodName, 1);
    ArgumentChecks.notNull(manager, "manager");

    this.manager = manager;
  }

  @Override
  public ClientCommandData GetData() {
    return new ClientCommandData(MethodName);
  }

  @Override
  public void ProcessResult(ClientCommandResult result) {
    ArgumentChecks.notNull(result, "result");

    StatisticDataDefinitionResult typedResult = (StatisticDataDefinitionResult) result;

    isCompleted = true;
  }

  @Override
  public Type GetResultType() {
    return new TypeToken<StatisticDataDefinitionResult>() {
    }.getType();
  }

}

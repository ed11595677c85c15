package com.lanraria.fenbevio.client.commands;

import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.wmi.WmiInstance;
import com.lanraria.fenbevio.wmi.WmiResult;

import java.lang.reflect.Type;
import java.util.List;

import validation.ArgumentChecks;

public class WmiDataClientCommand extends ClientCommandBase {
  public static String MethodName = "sendWmiData";

  private final WmiResult wmiResult;

  public WmiDataClientCommand(String jobIdx, List<WmiInstance> instances) {
    super(MethodName, 1);
    wmiResult = new WmiResult();
    wmiResult.jobIdx = jobIdx;
    wmiResult.instances = instances;
  }

  @Override
  public ClientCommandData GetData() {
    ClientCommandData cmdData = new ClientCommandData(MethodName);
    cmdData.AddDataElement(wmiResult);

    return cmdData;
  }

  @Override
  public void ProcessResult(ClientCommandResult result) {
    isCompleted = true;

    ArgumentChecks.notNull(result, "result");

    CountClientCommandResult typedResult = (CountClientCommandResult) result;
  }

  @Override
  public Type GetResultType() {
    return CountClientCommandResult.class;
  }

}

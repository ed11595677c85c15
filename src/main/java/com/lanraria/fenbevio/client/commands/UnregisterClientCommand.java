package com.lanraria.fenbevio.client.commands;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.jobs.ClientCommandBase;

import java.lang.reflect.Type;

import validation.ArgumentChecks;

public class UnregisterClientCommand extends ClientCommandBase {
  private static final String MethodName = "unregisterMachine";

  private String machineGuid;
  private byte[] registrationToken;

  public UnregisterClientCommand(String machineGuid, byte[] registrationToken) {
    super(MethodName, 1);
    ArgumentChecks.notNull(registrationToken, "registrationToken");

    this.machineGuid = machineGuid;
    this.registrationToken = registrationToken;
  }

  @Override
  public ClientCommandData GetData() {
    return new ClientCommandData(MethodName, machineGuid, registrationToken);
  }

  @Override
  public Type GetResultType() {
    return new TypeToken<ClientCommandResult>() {
    }.getType();
  }
}

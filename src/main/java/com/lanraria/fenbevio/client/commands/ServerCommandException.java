package com.lanraria.fenbevio.client.commands;

import com.lanraria.fenbevio.client.CommandException;

public class ServerCommandException extends CommandException {

  public ServerCommandException(String commandName, int errorCode, String message, Exception innerException) {
    super(commandName, errorCode, message, innerException);
  }
}

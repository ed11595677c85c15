package com.lanraria.fenbevio.client.commands;

import com.lanraria.fenbevio.client.CommandException;

public class ServerCommandException extends CommandException {

  public ServerCommandException(String message, int statusCode, String statusCodeDescription, Exception innerException) {
    super(message, statusCode, statusCodeDescription, innerException);
  }
}

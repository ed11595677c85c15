/*
 * Event carrying a command name and a Bundle of arguments from a source object, both fixed at
 * construction and read through getters.
 */
package com.lanraria.events;

import android.os.Bundle;

import java.util.EventObject;

public class LanraRiaCommandEvent extends EventObject {
  private final String commandName;
  private final Bundle arguments;

  public LanraRiaCommandEvent(Object source, String commandName, Bundle arguments) {
    super(source);

    this.commandName = commandName;
    this.arguments = arguments;
  }

  public String getCommandName() {
    return commandName;
  }

  public Bundle getArguments() {
    return arguments;
  }
}

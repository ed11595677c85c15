/*
 * Event recording a command name and a Bundle of arguments alongside the object that raised it.
 */
package com.lanraria.events;

import android.os.Bundle;

import java.util.EventObject;

public class LanraRiaCommandExecutedEvent extends EventObject {
	private final String commandName;
	private final Bundle arguments;

	public LanraRiaCommandExecutedEvent(Object source, String commandName, Bundle arguments) {
		super(source);

		this.commandName = commandName;
		this.arguments = arguments;
	}
}

/*
 * Event that carries a command name and its argument list; only this package can construct it,
 * since the constructor is package-private.
 */
package com.lanraria.core;

import java.util.EventObject;
import java.util.List;

public class LanraRiaCommand extends EventObject {

	private final String command;

	private final List<Object> arguments;

	LanraRiaCommand(Object source, String command, List<Object> arguments) {
		super(source);

		this.command = command;
		this.arguments = arguments;
	}

	public String getCommand() {
		return this.command;
	}

	public List<Object> getArguments() {
		return this.arguments;
	}

}

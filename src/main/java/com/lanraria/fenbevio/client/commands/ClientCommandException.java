/*
 * Error for a failed client command; the short constructor uses error code -1 and no inner
 * exception.
 */
package com.lanraria.fenbevio.client.commands;

import com.lanraria.fenbevio.client.CommandException;

public class ClientCommandException extends CommandException {

	
	public ClientCommandException(String commandName, String message)
	{
		this(commandName, -1, message, null);
	}

	public ClientCommandException(String commandName, int errorCode, String message, Throwable innerException) {
		super(commandName, errorCode, message, innerException);
	}



}

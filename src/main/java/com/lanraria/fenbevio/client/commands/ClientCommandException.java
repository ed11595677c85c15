package com.lanraria.fenbevio.client.commands;

import com.lanraria.fenbevio.client.CommandException;

public class ClientCommandException extends CommandException {

	
	public ClientCommandException(String message, String data)
	{
		// Without an explicit code, the code is -1 and there is no inner exception.
		this(message, -1, data, null);
	}

	public ClientCommandException(String message, int code, String data, Throwable innerException) {
		super(message, code, data, innerException);
	}



}

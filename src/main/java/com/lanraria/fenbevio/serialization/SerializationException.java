/*
 * Checked exception that carries a Gson parse error as its cause, with a message.
 */
package com.lanraria.fenbevio.serialization;

import com.google.gson.JsonParseException;

public class SerializationException extends Exception
{

	public SerializationException(String string, JsonParseException ex)
	{
		super(string, ex);
	}

}

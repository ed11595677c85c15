/*
 * Builds the "sendLog" call. GetData copies each RemoteLogHandler message into a LogMessage wire
 * object, turns its parameter map into a list of key/value JSON objects, and passes the whole list
 * as one parameter. The reply is read as a LogMessageCommandResult.
 */
package com.lanraria.fenbevio.client.commands;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.RemoteLogHandler;
import com.lanraria.fenbevio.jobs.ClientCommandBase;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import validation.ArgumentChecks;

public class LogsClientCommand extends ClientCommandBase {
	
	public static final String MethodName = "sendLog";

	/**
	 * Wire shape of one log entry sent to the server.
	 */
	public class LogMessage
	{
		 public String facility;

         /// <summary>
         /// Log level.
         /// </summary>
         public int level;

         /// <summary>
         /// Log message.
         /// </summary>
         public String text;
         
         public int type;

         /// <summary>
         /// The time of the log entry.
         /// </summary>
         public DateTime time;
         
         /// <summary>
		/// The message parameters as key/value pairs.
		/// </summary>
		public List<JsonObject> parameters;

	}
	
	private final List<RemoteLogHandler.LogMessage> messages;
	
	public LogsClientCommand(List<RemoteLogHandler.LogMessage> messages)
	{
		super(MethodName, 1);
		ArgumentChecks.notNull(messages, "messages");
		// The list is kept by reference, so GetData sees its contents as they are when it runs.
		this.messages = messages;
	}
	
	@Override
	public ClientCommandData GetData() {
		List<LogMessage> messagesToSend = null;
		if (this.messages != null)
		{
			messagesToSend = new ArrayList<LogMessage>(this.messages.size());
			for (RemoteLogHandler.LogMessage logMessage : this.messages)
			{
				LogMessage message = new LogMessage();
				message.facility = logMessage.facility;
				message.level = logMessage.level;
				message.text = logMessage.text;
				message.time = logMessage.time;
				message.type = logMessage.type;
				// A null map stays null, and an empty map becomes an empty list.
				message.parameters = logMessage.parameters != null ? new ArrayList<JsonObject>() : null;
				if (logMessage.parameters != null)
				{
					// Each entry becomes one object, so the pair a=1 gives
					// {"key":"a","value":"1"}.
					for (Map.Entry<String, String> entry : logMessage.parameters.entrySet() )
					{
						JsonObject mv = new JsonObject();
						mv.addProperty("key", entry.getKey());
						mv.addProperty("value", entry.getValue());
						message.parameters.add(mv);
					}
				}
				messagesToSend.add(message);
			}
		}
		// The list is a single varargs element, so the call has exactly one parameter.
		return new ClientCommandData(MethodName, messagesToSend);
	}

	@Override
	public Type GetResultType() {
		return new TypeToken<LogMessageCommandResult>(){}.getType();
	}
	
}

/*
 * Carries one RPC reply, its message id and JSON text, as a JavaScriptEventObject; getParams hands
 * both over in that order, id first, under the fixed name that getName returns.
 */
package com.lanraria.rpc;

import com.lanraria.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

public class GlobalRPCResponseEvent extends JavaScriptEventObject
{
	private static final long serialVersionUID = -2165249588508842773L;
	private final int messageId;
	private final String jsonResponse;

	public GlobalRPCResponseEvent(Object source, int messageId, String jsonResponse)
	{
		super(source);
		this.messageId = messageId;
		this.jsonResponse = jsonResponse;
	}

	public String getJsonResponse()
	{
		return jsonResponse;
	}

	public int getMessageId()
	{
		return messageId;
	}

	@Override
	public String getName()
	{
		return "GlobalRPCResponseEvent";
	}

	@Override
	public List<Object> getParams()
	{
		final List<Object> result = new ArrayList<>(2);
		result.add(messageId);
		result.add(jsonResponse);
		return result;
	}
}

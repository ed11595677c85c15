/*
 * Immutable request message posted on the event bus: the sender, the handler id that must run it,
 * the message id to echo back, and the JSON request text.
 */
package com.lanraria.rpc;

public class RPCHandlerRequestEvent
{
	private final String senderId;
	private final String targetId;
	private final int messageId;
	private final String jsonString;
	
	RPCHandlerRequestEvent(String senderId, String targetId, int messageId, String jsonString)
	{
		this.senderId = senderId;
		this.targetId = targetId;
		this.messageId = messageId;
		this.jsonString = jsonString;
	}
	
	public String getJsonString()
	{
		return jsonString;
	}
	
	public int getMessageId()
	{
		return messageId;
	}
	
	public String getSenderId()
	{
		return senderId;
	}
	
	public String getTargetId()
	{
		return targetId;
	}
}

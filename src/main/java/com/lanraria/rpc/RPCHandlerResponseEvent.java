/*
 * Immutable reply message posted on the event bus: the responding handler's id, the requester's id
 * as target, the echoed message id, and the JSON response text.
 */
package com.lanraria.rpc;

public class RPCHandlerResponseEvent
{

	private final String senderId;
	private final String targetId;
	private final int messageId;
	private final String jsonString;
	
	RPCHandlerResponseEvent(String senderId, String targetId, int messageId, String jsonString)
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

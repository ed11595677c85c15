package com.lanraria.rpc;

/**
 * A JSON-RPC reply. Exactly one of result and error is set by RPC.
 */
public class Response
{
	public int id;
	public Object result;
	public Object error;

	public Response()
	{
	}
}

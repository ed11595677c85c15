package com.lanraria.rpc;

/**
 * A JSON-RPC request as the page sends it: {"id": 1, "method": "version.versionString", "params": []}.
 */
public class Request
{
	public int id;
	public String method;
	public Object[] params;

	public Request()
	{
	}
}

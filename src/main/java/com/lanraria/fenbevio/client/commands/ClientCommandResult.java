/*
 * Common base type for the results that client commands declare through GetResultType.
 */
package com.lanraria.fenbevio.client.commands;

import com.lanraria.fenbevio.net.jsonrpc.ResponseResult;

public class ClientCommandResult extends ResponseResult {

	public ClientCommandResult()
	{
		
	}

}

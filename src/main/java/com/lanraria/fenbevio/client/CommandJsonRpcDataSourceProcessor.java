/*
 * Binds the generic JSON-RPC data source processor to client command data and results. It adds no
 * behaviour and is visible only within this package.
 */
package com.lanraria.fenbevio.client;

import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.datasource.ISendingPolicy;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.net.jsonrpc.JsonRpcDataSourceProcessor;
import com.lanraria.fenbevio.net.messaging.MessageBus;
import com.lanraria.fenbevio.serialization.ITextSerializer;

import java.util.concurrent.ExecutorService;

class CommandJsonRpcDataSourceProcessor extends JsonRpcDataSourceProcessor<ClientCommandData, ClientCommandResult>
{
	public CommandJsonRpcDataSourceProcessor(
			ILoggerFactory loggerFactory,
			MessageBus messageBus, 
			ITextSerializer dataSerializer, 
			final ISendingPolicy sendingPolicy,
			ExecutorService threadPool)
	{
		// All dependencies go unchanged to the base constructor.
		super(loggerFactory, messageBus, dataSerializer, sendingPolicy, threadPool);
	}
}

/*
 * A named remote call with its parameters, both passed unchanged to ArrayDataCollector.
 */
package com.lanraria.fenbevio.client.commands;

import com.lanraria.fenbevio.net.jsonrpc.ArrayDataCollector;

public class ClientCommandData extends ArrayDataCollector {

	public ClientCommandData(String methodName, Object ...params) {
		super(methodName, params);
		 
	}

}

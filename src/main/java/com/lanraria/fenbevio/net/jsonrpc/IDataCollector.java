/*
 * Supplies the data to send and a short description of it.
 */
package com.lanraria.fenbevio.net.jsonrpc;

public interface IDataCollector {
	Object GetData();

	String GetDescription();
}

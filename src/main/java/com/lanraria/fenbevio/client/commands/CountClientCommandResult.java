/*
 * Result of the commands whose reply carries a single count.
 */
package com.lanraria.fenbevio.client.commands;

public class CountClientCommandResult extends ClientCommandResult {
	
	public int Count;

}

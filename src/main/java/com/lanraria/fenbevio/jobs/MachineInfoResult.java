package com.lanraria.fenbevio.jobs;

import com.lanraria.fenbevio.client.commands.ClientCommandResult;

/**
 * The server's answer to "sendMachineInfo"; WsClient refreshes the licence when it arrives.
 */
public class MachineInfoResult extends ClientCommandResult {
}

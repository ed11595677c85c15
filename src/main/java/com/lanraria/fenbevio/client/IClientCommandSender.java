/*
 * Base for connections that send client commands asynchronously and close through DisposeAsync,
 * holding a construction-time command factory and a settable connection context.
 */
package com.lanraria.fenbevio.client;

import bolts.Task;

import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.net.IDisposableAsync;

public abstract class IClientCommandSender implements IDisposableAsync {

    public IClientConnectionContext Context;
    public final IClientCommandFactory CommandFactory;

    public IClientCommandSender(IClientCommandFactory commandFactory)
    {
        this.CommandFactory = commandFactory;
    }

    /**
     * ClientRegistrator always passes null as messageAddress.
     */
    public abstract Task<Void> SendCommandAsync(ClientCommandBase command, String messageAddress);
}

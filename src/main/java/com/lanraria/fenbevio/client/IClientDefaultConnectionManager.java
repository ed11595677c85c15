package com.lanraria.fenbevio.client;

import bolts.Task;

public interface IClientDefaultConnectionManager
{
    /// <summary>
    /// Connect to server asynchronously.
    /// </summary>
    public Task<Void> Start();

    /**
     * ClientRegistrator stops the client before changing its registration.
     */
    Task<Void> Stop();

    boolean IsRunning();

}

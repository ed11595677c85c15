package com.lanraria.fenbevio.client;

import functional.Notifier1;
import functional.Notifier2;

/// <summary>
/// Interacts with FenbeVio server and asynchronously carry out its orders.
/// </summary>
public interface IClient extends IClientDefaultConnectionManager
{

    /// <summary>
    /// Gets an event raised after a successful connection and registration at the server.
    /// </summary>
    /// <value>
    /// An event raised after a successful connection and registration at the server.
    /// </value>
    public Notifier2<IClient, ClientRegistration> GetConnected();

    /// <summary>
    /// Gets an event raised after the state of the client changes.
    /// </summary>
    /// <value>
    /// An event raised after the state of the client changes.
    /// </value>
    public Notifier1<IClient> GetStateChanged();

    /// <summary>
    /// Gets an event raised after the successful disconnect / unregistration at the server.
    /// </summary>
    /// <value>
    /// An event raised after the successful disconnect / unregistration at the server.
    /// </value>
    public Notifier1<IClient> GetDisconnected();

    /// <summary>
    /// Gets an event raised after the messaging server requested a job to be executed on the client.
    /// </summary>
    /// <value>
    /// An event raised after the messaging server requested a job to be executed on the client.
    /// </value>
    public Notifier1<NewJobArgs> GetNewJobReceived();

    /// <summary>
    /// Gets a value indicating whether client is currently connected to the messaging server.
    /// </summary>
    /// <value>
    /// <c>true</c> if client is currently connected to the messaging server; otherwise, <c>false</c>.
    /// </value>
    public boolean GetIsConnectedToServer();

    /// <summary>
    /// Gets a value indicating whether last connection attempt to the messaging server has failed.
    /// </summary>
    /// <value>
    /// <c>true</c> if last connection attempt to the messaging server has failed; otherwise, <c>false</c>.
    /// </value>
    public boolean GetIsConnectionToServerFailed();

    /// <summary>
    /// Gets a value indicating whether SKLstate file synchronization between client and webdav storage is finished.
    /// </summary>
    /// <value>
    /// <c>true</c> if synchronization was finished; otherwise, <c>false</c>.
    /// </value>
    public boolean GetIsSklStateSynchronizationFinished();

}

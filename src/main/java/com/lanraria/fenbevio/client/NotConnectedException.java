package com.lanraria.fenbevio.client;

import com.lanraria.fenbevio.net.security.ConnectingFailedReason;

/// <summary>
/// Represents a failure to establish a connection to the server.
/// </summary>
public class NotConnectedException extends Exception {
	/// <summary>
	/// Gets a reason why connection could not be established.
	/// </summary>
	/// <value>
	/// Reason why connection could not be established.
	/// </value>
	public final ConnectingFailedReason Reason;

	/// <summary>
	/// Initializes a new instance of the <see cref="NotConnectedException"/> class with message.
	/// </summary>
	/// <param name="message">The message.</param>
	public NotConnectedException(final String message)
	{
		super(message);
		// Reason is Unknown when only a message is given.
		this.Reason = ConnectingFailedReason.Unknown;
	}

	public NotConnectedException(final ConnectingFailedReason reason, final String message)
	{
		super(message);
		this.Reason = reason;
	}


}

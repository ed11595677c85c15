package com.lanraria.fenbevio.client.commands;

/**
 * Adds the server's limits for batching and storing log messages, and the facilities and levels to
 * ignore.
 */
public class LogMessageCommandResult extends CountClientCommandResult {

	/// <summary>
	/// Gets or sets the time period in minutes to wait before sending
	/// the next packet
	/// </summary>
	public int NextPacketDelayInMinutes;

	/// <summary>
	/// Gets or sets the maximum number of messages in one packet.
	/// </summary>
	public int MaxMessagesInPacket;

	/// <summary>
	/// Gets or sets the maximum number of stored messages.
	/// </summary>
	public int MaxStoredMessages;

	/// <summary>
	/// Gets or sets the ignored facilities.
	/// </summary>
	public String[] IgnoredFacilities;

	/// <summary>
	/// Gets or sets the ignored levels.
	/// </summary>
	public LogLevel[] IgnoredLevels;

}

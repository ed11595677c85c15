package com.lanraria.fenbevio.client;

/**
 * Represents error that has been returned by the server.
 */
public class CommandException extends Exception {

    /**
     * Fixed serialization version; serialized forms depend on it.
     */
    private static final long serialVersionUID = 1L;

	/// <summary>
	/// Gets a name of the command that caused this exception. 
	/// </summary>
	public final String commandName;

	/// <summary>
	/// Gets an error code returned by the server.
	/// </summary>
	public final int  ErrorCode;

	/// <summary>
	/// Initializes a new instance of the <see cref="CommandException"/> class with specified command name and message.
	/// </summary>
	/// <param name="commandName">Name of the command that caused exception.</param>
	/// <param name="message">The exception message.</param>
	public CommandException(final String commandName, final String message)
	{
		super(message);
		this.commandName          = commandName;
		// The message-only constructor leaves ErrorCode at 0.
		this.ErrorCode            = 0;
	}


	/// <summary>
	/// Initializes a new instance of the <see cref="CommandException"/> class with specified 
	/// error code and message.
	/// </summary>
	/// <param name="commandName">Name of the command that caused exception.</param>
	/// <param name="errorCode">Error code returned by the server as a result of command execution.</param>
	/// <param name="message">The exception message.</param>
	/// <param name="inner">An exception that caused this exception.</param>
	public CommandException(final String commandName, final int errorCode, final String message, final Throwable inner)
	{
		// The inner exception becomes the cause, so getCause returns it.
		super(message, inner);

		this.commandName          = commandName;
		this.ErrorCode            = errorCode;
	}
}

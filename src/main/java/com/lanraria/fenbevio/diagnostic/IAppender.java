/*
 * Receives logging events one at a time and can be closed.
 */
package com.lanraria.fenbevio.diagnostic;

public interface IAppender
{
	void doAppend(LoggingEvent event);

	void close();
}

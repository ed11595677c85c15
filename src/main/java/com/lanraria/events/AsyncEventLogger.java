/*
 * Subclass of EventLogger built with true, where EventLoggers builds its plain logger with false.
 */
package com.lanraria.events;

public class AsyncEventLogger extends EventLogger {
	public AsyncEventLogger() {
		super(true);
	}
}

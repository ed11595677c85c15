/*
 * Creates one plain and one asynchronous event logger together; dumpLogs writes the plain logger's
 * dump to the given Log before the asynchronous one's.
 */
package com.lanraria.events;

import com.google.common.eventbus.EventBus;

import com.lanraria.util.Log;

public final class EventLoggers {
	final private EventLogger plainLogger;
	final private AsyncEventLogger asyncLogger;

	public EventLoggers() {
		plainLogger = new EventLogger(false);
		asyncLogger = new AsyncEventLogger();
	}

	/**
	 * Typed as EventBus, so callers see only the bus API here.
	 */
	public EventBus getPlainLogger() {
		return plainLogger;
	}

	public AsyncEventLogger getAsyncLogger() {
		return asyncLogger;
	}

	public void dumpLogs(Log out) {
		plainLogger.dump(out);
		asyncLogger.dump(out);
	}
}

package com.lanraria.events;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.util.concurrent.MoreExecutors;

import com.lanraria.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * An event bus for log records that keeps the last events posted on it. An async logger delivers
 * on its own thread in posting order; a plain one delivers on the posting thread.
 */
public class EventLogger extends AsyncEventBus {
	static final int HISTORY_SIZE = 50;

	private final ArrayDeque<Object> history = new ArrayDeque<>();

	public EventLogger(boolean async) {
		super(async ? Executors.newSingleThreadExecutor(r -> {
			Thread thread = new Thread(r, "EventLogger");
			thread.setDaemon(true);
			return thread;
		}) : MoreExecutors.directExecutor());
	}

	@Override
	public void post(Object event) {
		synchronized (history) {
			if (history.size() == HISTORY_SIZE) {
				history.removeFirst();
			}
			history.addLast(event);
		}
		super.post(event);
	}

	/**
	 * Writes the kept events to out, oldest first.
	 */
	public void dump(Log out) {
		List<Object> events;
		synchronized (history) {
			events = new ArrayList<>(history);
		}
		for (Object event : events) {
			out.debug("EventLogger", 0, String.valueOf(event));
		}
	}
}

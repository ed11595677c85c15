/*
 * Event carrying a restart flag, set at construction and read through getRestart.
 */
package com.lanraria.events;

import java.util.EventObject;

public class QuitEvent extends EventObject {
	private final boolean restart;

	public QuitEvent(Object source, boolean restart) {
		super(source);

		this.restart = restart;
	}

	public boolean getRestart() {
		return restart;
	}
}

/*
 * Event carrying a removeData flag fixed at construction and read back through getRemoveData.
 */
package com.lanraria.events;

import java.util.EventObject;

public class DeinstallEvent extends EventObject {
	private final boolean removeData;

	public DeinstallEvent(Object source, boolean removeData) {
		super(source);

		this.removeData = removeData;
	}

	public boolean getRemoveData() {
		return removeData;
	}
}

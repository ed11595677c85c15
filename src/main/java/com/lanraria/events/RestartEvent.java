/*
 * Event with no payload; it holds only its source object.
 */
package com.lanraria.events;

import java.util.EventObject;

public class RestartEvent extends EventObject {
	public RestartEvent(Object source) {
		super(source);
	}
}

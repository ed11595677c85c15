/*
 * Marker event whose only content is the object that raised it.
 */
package com.lanraria.events;

import java.util.EventObject;

public class ResetStartEvent extends EventObject {
	public ResetStartEvent(Object source) {
		super(source);
	}
}

/*
 * Event carrying nothing but the source object passed in.
 */
package com.lanraria.events;

import java.util.EventObject;

public class ResetEvent extends EventObject {
	public ResetEvent(Object source) {
		super(source);
	}
}

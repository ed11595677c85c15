/*
 * Marker event with no fields besides the source passed in.
 */
package com.lanraria.events;

import java.util.EventObject;

public class HomeEvent extends EventObject {
	public HomeEvent(Object source) {
		super(source);
	}
}

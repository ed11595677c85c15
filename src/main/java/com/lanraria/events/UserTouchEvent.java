/*
 * Marker event with no fields beyond its source object.
 */
package com.lanraria.events;

import java.util.EventObject;

public class UserTouchEvent extends EventObject {
	public UserTouchEvent(Object source) {
		super(source);
	}
}

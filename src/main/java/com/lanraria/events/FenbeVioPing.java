/*
 * Event with no data of its own beyond its source object.
 */
package com.lanraria.events;

import java.util.EventObject;

public class FenbeVioPing extends EventObject {
	public FenbeVioPing(Object source) {
		super(source);
	}
}

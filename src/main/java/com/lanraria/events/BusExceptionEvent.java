/*
 * Event pairing a source with a Throwable; only classes in this package can construct it.
 */
package com.lanraria.events;

import java.util.EventObject;

public class BusExceptionEvent extends EventObject {

	private final Throwable cause;

	BusExceptionEvent(Object source, Throwable cause) {
		super(source);

		this.cause = cause;
	}
}

/*
 * Package-private event base whose source is a fresh Object, so subclasses pass no source.
 */
package com.lanraria.events;

import java.util.EventObject;

class InternalEvent extends EventObject {
	protected InternalEvent() {
		super(new Object());
	}
}

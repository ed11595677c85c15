/*
 * Event carrying an integer child index, fixed at construction, alongside its source object.
 */
package com.lanraria.events;

import java.util.EventObject;

public class ViewRemovedEvent extends EventObject {
	private final int childIndex;

	public ViewRemovedEvent(Object source, int childIndex) {
		super(source);

		this.childIndex = childIndex;
	}

	public int getChildIndex() {
		return childIndex;
	}
}

package com.lanraria.events;

import java.util.EventObject;

public class FenbeVioPing extends EventObject {
	/**
	 * Protected, so only subclasses and same-package code can create instances directly.
	 */
	protected FenbeVioPing() {
		super(null);
	}
}

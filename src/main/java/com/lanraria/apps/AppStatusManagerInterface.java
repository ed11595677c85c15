/*
 * Lifecycle callbacks for app status: start, stop, idle, idle resumed, disposal.
 */
package com.lanraria.apps;

import lifecycle.Disposable;

public interface AppStatusManagerInterface extends Disposable {
	@Override
	void dispose();

	void started(String value);

	void stopped(String value);

	void idle(String value);

	void idleResumed(String value);
}

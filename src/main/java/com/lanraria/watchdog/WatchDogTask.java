/*
 * Runnable job with a destroy hook, where implementations release receivers and restore settings.
 */
package com.lanraria.watchdog;

public interface WatchDogTask extends Runnable {
	void destroy();
}

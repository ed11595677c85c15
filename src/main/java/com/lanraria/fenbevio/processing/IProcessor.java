/*
 * Contract for a component started and stopped asynchronously, with a running-state query.
 */
package com.lanraria.fenbevio.processing;

import bolts.Task;

public interface IProcessor {
	Task StartAsync();

	Task StopAsync();

	boolean IsRunning();
	
}

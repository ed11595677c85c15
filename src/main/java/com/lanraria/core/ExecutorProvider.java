/*
 * Declares one accessor through which implementers supply a ScheduledExecutorService.
 */
package com.lanraria.core;

import java.util.concurrent.ScheduledExecutorService;

public interface ExecutorProvider {

	ScheduledExecutorService getExecutorService();

}

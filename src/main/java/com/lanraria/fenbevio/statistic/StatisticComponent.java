/*
 * Creates the statistic manager after checking the context and job creator, registers it with the
 * service locator under the StatisticManager class, and passes close on to it.
 */
package com.lanraria.fenbevio.statistic;

import android.content.Context;

import com.lanraria.fenbevio.client.ServiceLocator;
import com.lanraria.fenbevio.jobs.ClientJobCreators;

public class StatisticComponent {

	private StatisticManager statisticManager;

	public StatisticComponent(Context context, ClientJobCreators jobCreator, ServiceLocator serviceLocator) {
		
		if (jobCreator == null)
			throw new IllegalArgumentException("jobCreator is null");
		
		if (context == null)
			throw new IllegalArgumentException("context is null");
		
		statisticManager = new StatisticManager(context);

		// Registration comes after construction, so anyone who looks up the manager gets one whose
		// database is already open.
		serviceLocator.Register(StatisticManager.class, statisticManager);
	}
	
	public void close()
	{
		statisticManager.close();
	}

	public StatisticManager getManager()
	{
		return statisticManager;
	}
}

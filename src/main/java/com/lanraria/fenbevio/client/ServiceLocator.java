/*
 * Maps each class to one service instance; registering the same class again replaces the earlier
 * one, and Find returns null for a class with no registration.
 */
package com.lanraria.fenbevio.client;

import java.util.HashMap;
import java.util.Map;

public class ServiceLocator {

	private Map<Class, Object> services;
	
	public ServiceLocator()
	{
		this.services = new HashMap<Class, Object>();
	}
	
	@SuppressWarnings("unchecked")
	public <T> T Find(Class<T> cls)
	{
		return (T)services.get(cls);
	}
	
	public void Register(Class cls, Object service)
	{
		this.services.put(cls, service);
	}
}

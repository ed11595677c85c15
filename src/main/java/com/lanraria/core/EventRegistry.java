/*
 * Contract for publishing named events with JSON arguments to subscribed callbacks.
 */
package com.lanraria.core;

import org.json.JSONArray;

public interface EventRegistry 
{	
	void dispatch(String eventName, JSONArray eventArguments);
	
	void subscribe(String eventName, EventCallback eventCallback);
	
	void unsubscribe(EventCallback eventCallback);
}

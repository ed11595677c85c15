/*
 * Implements EventRegistry as a map from event name to a set of callbacks, guarded by the instance
 * lock. Subscribing creates a set on first use, and unsubscribing removes the callback from every
 * event and drops any set that becomes empty. Dispatch copies the set under the lock and then
 * calls the callbacks outside it.
 */
package com.lanraria.core;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class EventDispatcher implements EventRegistry
{
	Map<String, Set<EventCallback>> listeners = new HashMap<>(); 

	@Inject
	public EventDispatcher() 
	{
	}
	
	@Override
	public void dispatch(String eventName, JSONArray eventArguments) 
	{
		Set<EventCallback> currentListeners;
		synchronized(this) 
		{
			var liveListeners = listeners.get(eventName);
			if(liveListeners == null) 
			{
				return;
			}
			// Because of this copy, a callback may subscribe or unsubscribe while the dispatch is
			// running.
			currentListeners = new HashSet<>(liveListeners);
		}
		for(var listener: currentListeners) 
		{
			listener.onEvent(eventArguments);
		}
	}

	@Override
	public synchronized void subscribe(String eventName, EventCallback callback) 
	{
		var currentListeners = listeners.get(eventName);
		if(currentListeners == null) 
		{
			currentListeners = new HashSet<>();
			listeners.put(eventName, currentListeners);
		}
		// It is a set, so subscribing the same callback twice to one event still gives one call.
		currentListeners.add(callback);
	}

	@Override
	public synchronized void unsubscribe(EventCallback callback) 
	{
		var allListeners = listeners.entrySet();
		for(Map.Entry<String, Set<EventCallback>> entry: allListeners.toArray(new Map.Entry[0])) 
		{
			var listenersSet = entry.getValue();
			if(listenersSet.remove(callback) &&  listenersSet.isEmpty()) 
			{
				this.listeners.remove(entry.getKey());
			}
		}
	}
}

package com.lanraria.objectmodel.event;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.core.EventCallback;
import com.lanraria.core.EventRegistry;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Provides a central point for event dispatching and custom event handling.
 * 
 * Named events are dispatched using the trigger function and registered with the on function.
 * To stop receiving events registered with the on function, call off with the same callback.
 * 
 */
@RPCInterface("event.eventHub")
public class EventHub implements Disposable {

	private final ObjectModel objectModel;
	private final EventRegistry eventRegistry;
	private final Map<Integer, EventCallback> listeners;

	@Inject
	public EventHub(ObjectModel objectModel, EventRegistry eventRegistry) {
		this.objectModel = objectModel;
		this.eventRegistry = eventRegistry;
		this.listeners = new HashMap<>();
	}

	@RPCHideMethod
	@Override
	public void dispose() {
		Collection<EventCallback> values = listeners.values();
		EventCallback[] l = values.toArray(new EventCallback[] {});
		for (EventCallback c : l) {
			this.eventRegistry.unsubscribe(c);
		}
		listeners.clear();
	}
	
	/**
	 * Removes a callback for custom events.
	 * 
	 * @param callback Callback reference created in a call to 'on'. 
	 */
	public void off(int callback) {
		EventCallback c = this.listeners.remove(callback);
		if (c != null) {
			this.eventRegistry.unsubscribe(c);
		}
	}

	/**
	 * Registers a callback for named events triggered with the trigger() function
	 * 
	 * @param eventName The name of the event to register to.
	 * @param callback A reference to the callback that will be invoked when matching events are raised.
	 */
	public void on(final String eventName, final int callback) {
		EventCallback c = (args) -> {
			objectModel.sendCallback(callback, null, args);
		};
		EventCallback prev = this.listeners.put(callback, c);
		if (prev != null) {
			this.eventRegistry.unsubscribe(prev);
		}
		this.eventRegistry.subscribe(eventName, c);
	}

	/**
	 * Dispatches a named event with optional arguments.
	 * 
	 * @param eventName The name of the event.
	 * @param args Optional array of arguments that are passed to the handler.
	 */
	public void trigger(String eventName, JSONArray args) {
		this.eventRegistry.dispatch(eventName, args);
	}

}

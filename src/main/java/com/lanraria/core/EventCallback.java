/*
 * Receives the JSON argument array of an event it was subscribed to through EventRegistry.
 */
package com.lanraria.core;

import org.json.JSONArray;

public interface EventCallback 
{
	void onEvent(JSONArray arguments);
}

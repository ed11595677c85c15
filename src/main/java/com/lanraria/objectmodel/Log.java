/*
 * Exposes logging to RPC clients as "log" by forwarding each call to com.lanraria.util.Log and
 * returning its int result unchanged. shouldNotHappen maps to fatal, and verbose maps to trace.
 * The overload that takes a JSONObject records at the current time, with its parameters flattened
 * to strings.
 */
package com.lanraria.objectmodel;

import com.google.inject.Inject;
import com.lanraria.rpc.RPCInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("log")
public class Log {
	final com.lanraria.util.Log log;
	
	@Inject
	public Log(com.lanraria.util.Log log) {
		this.log = log;
	}
	
	/**
	 * Each value becomes its toString text: a number 5 gives "5", a nested object gives its JSON
	 * text, and JSONObject.NULL gives "null". Key order is not kept, since the result is a
	 * HashMap.
	 */
	private Map<String, String> convertParams(JSONObject params) throws JSONException {
		Map<String, String> result = new HashMap<String, String>(params.length());
		
		for (Iterator<String> iterator = params.keys(); iterator.hasNext();) {
			final String key = iterator.next();
			
			result.put(key, params.get(key).toString());
		}
		
		return result;
	}
	
	public int debug(String application, int eventId, String description) {
		return log.debug(application, eventId, description);
	}
	
	public int error(String application, int eventId, String description) {
		return log.error(application, eventId, description);
	}
	
	public int info(String application, int eventId, String description) {
		return log.info(application, eventId, description);
	}
	
	/**
	 * Without params this goes to record; the overload below goes to recordAtCurrentTime.
	 */
	public int log(int severity, String application, int eventId, String description) {
		return log.record(severity, application, eventId, description);
	}
	
	public int shouldNotHappen(String application, int eventId, String description) {
		return log.fatal(application, eventId, description);
	}
	
	public int verbose(String application, int eventId, String description) {
		return log.trace(application, eventId, description);
	}
	
	public int warn(String application, int eventId, String description) {
		return log.warn(application, eventId, description);
	}
	
	public int log(int severity, String application, int eventId, String description, JSONObject params) throws JSONException {
		return log.recordAtCurrentTime(severity, application, eventId, description, convertParams(params));
	}
}

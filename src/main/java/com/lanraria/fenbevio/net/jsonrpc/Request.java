/*
 * Holds one JSON-RPC 2.0 request, made up of an id, a method name and params, and keeps a
 * process-wide counter for new ids.
 */
package com.lanraria.fenbevio.net.jsonrpc;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class Request {
	/**
	 * Starts from a random int so that ids vary between runs. incrementAndGet wraps from
	 * Integer.MAX_VALUE to Integer.MIN_VALUE instead of failing.
	 */
	private static AtomicInteger idCounter = new AtomicInteger(
			new Random().nextInt());

	private int id;

	private String method;
	private Object params;

	public final String Jsonrpc = "2.0";

	public static int GetNextId() {
		return idCounter.incrementAndGet();
	}

	public Request(int id, String method, Object params) {
		super();

		this.id = id;
		this.method = method;
		this.params = params;
	}

	public int GetId() {
		return id;
	}

	public String GetMethod() {
		return method;
	}

	public Object GetParams() {
		return params;
	}

	@Override
	public String toString() {
		return method;
	}

}

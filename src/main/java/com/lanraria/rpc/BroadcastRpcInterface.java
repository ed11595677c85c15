/*
 * Contract for broadcast RPC: place a call and optionally wait for its reply, send a reply for a
 * call name, and create a dispatcher that serves calls until disposed.
 */
package com.lanraria.rpc;

import lifecycle.Disposable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

public interface BroadcastRpcInterface
{
	interface BroadcastDispatcherInterface extends Disposable
	{
		@Override
		void dispose();
	}
	
	<T> T callRpcMethod(String callName, boolean waitForResponse, int timeout, boolean isSticky, Serializable... params) throws InterruptedException, TimeoutException;
	void sendResult(String callName, Serializable... result);
	BroadcastDispatcherInterface createBroadcastDispatcher(HashMap<String, Callable> methods);
}

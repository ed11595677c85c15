/*
 * Carries calls between parts of one app over Android broadcasts. A caller sends an intent whose
 * action is the call name and whose params extra holds the arguments. A BroadcastDispatcher
 * registered for those actions hands each one to its Callable, and the callee replies on the call
 * name plus ".result". callRpcMethod registers for that reply before sending, then blocks until
 * the reply arrives or the timeout passes.
 */
package com.lanraria.rpc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastSender;
import com.lanraria.core.PackageInfoProvider;

import threading.ManualResetEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

public class BroadcastRpc implements BroadcastRpcInterface
{
	private final static String PARAMS = "params";
	private final static String RESULT = "result";
	
	private final BroadcastSender broadcast;
	private final PackageInfoProvider packageManagerProvider;
	
	/**
	 * Owns one receiver that listens for every key of the method map, active from construction
	 * until dispose.
	 */
	public class BroadcastDispatcher implements BroadcastDispatcherInterface
	{
		private Boolean disposed = false;
		private final BroadcastReceiver receiver;
		
		BroadcastDispatcher(final HashMap<String, Callable> methods)
		{
			final IntentFilter intentFilter = new IntentFilter();
			for (final String key : methods.keySet())
				intentFilter.addAction(key);

			receiver = new BroadcastReceiver()
			{
				public void onReceive(Context context, Intent intent)
				{
					// Withdrawn first so a sticky call is consumed once and is not handed to
					// receivers registered later.
					broadcast.removeStickyBroadcast(intent);
					final ArrayList<Serializable> params = (ArrayList<Serializable>)intent.getSerializableExtra(PARAMS);
					final String callName = intent.getAction();
					if (methods.containsKey(callName))
						methods.get(callName).call(params);
				}
			};
			broadcast.registerReceiver(receiver, intentFilter);
		}
		
		@Override
		public void dispose()
		{
			// A second dispose is logged and ignored, so the receiver is unregistered at most
			// once.
			if (disposed)
			{
				Log.e("BroadcastRpc", "BroadcastDispatcher disposed twice!");
				return;
			}
			if (this.receiver != null)
				BroadcastRpc.this.broadcast.unregisterReceiver(this.receiver);
			disposed = true;
		}
	}
	
	@Inject
	public BroadcastRpc(BroadcastSender broadcast, PackageInfoProvider packageManagerProvider)
	{
		this.broadcast = broadcast;
		this.packageManagerProvider = packageManagerProvider;
	}
	
	public <T> T callRpcMethod(String callName, boolean waitForResponse, int timeout, boolean isSticky, Serializable... params) throws InterruptedException, TimeoutException
	{
		final ManualResetEvent waitForResultEvent = new ManualResetEvent(false);
		
		Intent intent = new Intent();
		intent.setAction(callName);
		// call is placed in our package only
		intent.setPackage(packageManagerProvider.getPackageName());
		ArrayList<Serializable> inputParams = new ArrayList<Serializable>();
		// A list serves as the holder because the anonymous receiver can only capture final
		// locals.
		final ArrayList<Object> result = new ArrayList<Object>();
		Collections.addAll(inputParams, params);
		intent.putExtra(PARAMS, inputParams);
		
		BroadcastReceiver receiver = null;
		
		if (waitForResponse)
		{
			receiver = new BroadcastReceiver()
			{
				@SuppressWarnings("unchecked")
				public void onReceive(Context context, Intent intent)
				{
					if (intent.hasExtra(RESULT))
					{
						Serializable resultValue = intent.getSerializableExtra(RESULT);
						result.add((T) resultValue);
					}
					waitForResultEvent.set();
				}
			};
			// Registered before sending so an immediate reply is not lost; a non-null return is
			// handled at once as a reply already present.
			Intent existingIntent = broadcast.registerReceiver(receiver, new IntentFilter(callName + ".result"));
			if (existingIntent != null)
				receiver.onReceive(null, existingIntent);
		}

		broadcast.sendBroadcast(intent, isSticky);
		
		if (!waitForResponse)
			return null;

		try
		{
			if (!waitForResultEvent.waitOne(timeout))
				throw new TimeoutException("Did not receive an answer on broadcast RPC in time: " + callName);
		}
		finally
		{
			// Runs after success, timeout or interrupt; receiver is set here because
			// waitForResponse is true on this path.
			if (isSticky)
				broadcast.removeStickyBroadcast(intent);
			broadcast.unregisterReceiver(receiver);
		}
		
		// A reply without a RESULT extra still sets the event; padding the list with null makes
		// the call return null.
		if (result.size() == 0)
			result.add(0, null);
		
		
		return (T) result.get(0);
	}
	
	public void sendResult(String callName, Serializable ... result)
	{
		Intent intent = new Intent(callName + ".result");
		// call is placed in our package only
		intent.setPackage(packageManagerProvider.getPackageName());
		// The varargs array goes in as one extra, so sendResult(name, 5) delivers a one-element
		// array rather than 5.
		intent.putExtra(RESULT, result);
		broadcast.sendBroadcast(intent, false);
	}
	
	/**
	 * Returns the RESULT extra of the first broadcast on callName within timeout, or null; a
	 * timeout raises no exception here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T waitForBroadcast(String callName, int timeout) throws InterruptedException
	{
		final ManualResetEvent waitForBroadcast = new ManualResetEvent(false);
		final ArrayList<Object> resultList = new ArrayList<Object>();
		
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@SuppressWarnings("unchecked")
			public void onReceive(Context context, Intent intent)
			{
				broadcast.removeStickyBroadcast(intent);
				final Serializable resultValue = intent.getSerializableExtra(RESULT);
				resultList.add((T) resultValue);
				waitForBroadcast.set();
			}
		};
		
		// A broadcast already present at registration is handled before waiting.
		Intent existingIntent = broadcast.registerReceiver(receiver, new IntentFilter(callName));
		if (existingIntent != null)
			receiver.onReceive(null, existingIntent);
		try
		{
			waitForBroadcast.waitOne(timeout);
		}
		finally
		{
			broadcast.unregisterReceiver(receiver);
		}
		return resultList.isEmpty() ? null : (T) resultList.get(0);
	}

	@Override
	public BroadcastDispatcher createBroadcastDispatcher(HashMap<String, Callable> methods)
	{
		return new BroadcastDispatcher(methods);
	}

	
}

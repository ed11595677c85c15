/*
 * Exposes an activity tracker to RPC clients as "activityTracker", mostly by forwarding calls to
 * ActivityTracker2. Clients are named by integer callback ids. Ids in the idle and active listener
 * sets get a callback through ObjectModel when EventHandlers receives the matching state change
 * from the EventBus. Each user activity source listener id is bridged to a deactivator found by
 * source name. Lock ids handed out here are remembered, so dispose can release those still held,
 * unregister from the bus and detach every source listener.
 */
package com.lanraria.objectmodel;

import activitytracker.ActiveStateChange;
import activitytracker.ActivityDeactivator;
import activitytracker.ActivityTracker2;
import activitytracker.DeactivatorRegistry;
import activitytracker.IdleStateChange;
import activitytracker.UserActivityListener;

import android.util.Pair;

import lifecycle.Disposable;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import com.google.inject.Inject;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RPCInterface("activityTracker")
public class ActivityTracker implements Disposable {
	
	final ActivityTracker2 activityTracker;
	final EventBus eventBus;
	final ObjectModel objectModel;
	final DeactivatorRegistry activitySources;

	/**
	 * Lock ids acquired through this object and not yet released through it.
	 */
	final Set<Integer> activityLocks = new HashSet<Integer>();	
	final Set<Integer> idleChangedListener = new HashSet<Integer>();
	final Set<Integer> activeChangeListeners = new HashSet<Integer>();

	final EventHandlers eventHandlers;
	
	/**
	 * Keyed by callback id; each pair holds a deactivator and the listener registered on it, so
	 * the listener can be detached later. Guarded by locking the map itself.
	 */
	final Map<Integer, Pair<ActivityDeactivator, UserActivityListener>> userActivitySourceListeners = new HashMap<Integer, Pair<ActivityDeactivator, UserActivityListener>>();

	@Inject
	public ActivityTracker(ObjectModel objectModel, EventBus eventBus,
			ActivityTracker2 activityTracker, DeactivatorRegistry activitySources) {
		this.activityTracker = activityTracker;
		this.eventBus = eventBus;
		this.objectModel = objectModel;
		this.activitySources = activitySources;

		eventHandlers = new EventHandlers();
		// Subscribing here lets state-change callbacks flow as soon as the object exists; dispose
		// unsubscribes.
		eventBus.register(eventHandlers);
	}

	/**
	 * Recording the id lets dispose release the lock if the client never does.
	 */
	public int acquireLock() {
		final int lockId = activityTracker.acquireLock();
		activityLocks.add(lockId);
		return lockId;
	}

	@Override
	@RPCHideMethod
	public void dispose() {
		for (int lockId : activityLocks) {
			activityTracker.releaseLock(lockId);
		}
		activityLocks.clear();
		
		eventBus.unregister(eventHandlers);
		
		synchronized (userActivitySourceListeners) {
			for (Pair<ActivityDeactivator, UserActivityListener> listener : userActivitySourceListeners.values()) {
				listener.first.unregister(listener.second);
			}
			userActivitySourceListeners.clear(); 
		}
	}
	
	public Set<String> getActivitySources() {
		return  activityTracker.getActivitySources();
	}
	
	public Set<String> getEnabledActivitySources() {
		return activityTracker.getEnabledActivitySources();
	}
	
	public long getIdleTimeout() {
		return activityTracker.getIdleTimeout();
	}
	
	public String getSessionId() {
		return activityTracker.getSessionId().toString();
	}

	public void handleUserActivity() {
		activityTracker.handleUserActivity();
	}

	public void handleUserIdle() {
		activityTracker.handleUserIdle();
	}
	
	@MethodAccessibleUnlicensed
	public boolean isActive() {
		return activityTracker.isActive();
	}

	@MethodAccessibleUnlicensed
	public boolean isIdle() {
		return activityTracker.isIdle();
	}

	@MethodAccessibleUnlicensed
	public void registerActiveChangedListener(final int callback) {
		activeChangeListeners.add(callback);
	}

	@MethodAccessibleUnlicensed
	public void registerIdleChangedListener(final int callback) {
		idleChangedListener.add(callback);
	}

	/**
	 * Rejects a callback id already in use, or an unknown source name, with
	 * IllegalArgumentException before anything is registered. The listener forwards activity
	 * events, with their causes as callback arguments, and ignores idle events.
	 */
	public void registerUserActivitySourceListener(final int callback, final String activitySourceName) {
		synchronized (userActivitySourceListeners) {
			if (userActivitySourceListeners.containsKey(callback)) {
				throw new IllegalArgumentException("listener already registered");
			}
			
			final ActivityDeactivator deactivator = activitySources.getDeactivator(activitySourceName);
			if (deactivator == null) {
				throw new IllegalArgumentException("activity source not found");
			}
			
			final UserActivityListener listener = new UserActivityListener() {
				@Override
				public void handleUserIdle(Object... causes) {
					// ignore
				}
				@Override
				public void handleUserActivity(Object... causes) {
					objectModel.sendCallback(callback, null, causes);
				}
			};
			
			userActivitySourceListeners.put(Integer.valueOf(callback), new Pair<ActivityDeactivator, UserActivityListener>(deactivator, listener));
			// The map entry is written before registering, under the same lock that unregister and
			// dispose also take.
			deactivator.register(listener);
		}
	}
	
	/**
	 * The id is passed to the tracker's releaseLock even if it was not acquired through this
	 * object.
	 */
	public void releaseLock(final int lockId) {
		activityLocks.remove(lockId);
		activityTracker.releaseLock(lockId);
	}

	public void reset() {
		activityTracker.reset();
	}

	public void setEnabledActivitySources(String[] sources) {
		// Duplicate names in the array collapse into one set entry.
		final HashSet<String> parsedSources = new HashSet<String>(sources.length);
		Collections.addAll(parsedSources, sources);
		activityTracker.setEnabledActivitySources(parsedSources);
	}

	public void setIdleTimeout(int newTimeout) {
		activityTracker.setIdleTimeout(newTimeout);
	}

	@MethodAccessibleUnlicensed
	public void unregisterActiveChangeListener(int callback) {
		activeChangeListeners.remove(callback);
	}

	@MethodAccessibleUnlicensed
	public void unregisterIdleChangedListener(int callback) {
		idleChangedListener.remove(callback);
	}

	public void unregisterUserActivitySourceListener(int callback) {
		synchronized (userActivitySourceListeners) {
			// An id with no listener throws IllegalArgumentException; otherwise the listener is
			// detached from its deactivator before its entry is dropped.
			final Pair<ActivityDeactivator, UserActivityListener> listenerData = userActivitySourceListeners.get(Integer.valueOf(callback));
			if (listenerData == null) {
				throw new IllegalArgumentException("listener not registered");
			}
			
			listenerData.first.unregister(listenerData.second);
			userActivitySourceListeners.remove(Integer.valueOf(callback));
		}
	}

	
	
	
	/**
	 * Guava EventBus picks subscribers by parameter type, so the two methods that share a name
	 * receive different events. Each one forwards the new state and the event timestamp to every
	 * registered id.
	 */
	public class EventHandlers {
		@Subscribe
		public void handleUserIdleStateChanged(final IdleStateChange idleStateChange) {
			for (int callbackId : idleChangedListener) {
				objectModel.sendCallback(callbackId, null, idleStateChange.isIdle(), idleStateChange.getTimestamp());
			}
		}

		@Subscribe
		public void handleUserIdleStateChanged(final ActiveStateChange activeStateChange) {
			for (int callbackId : activeChangeListeners) {
				objectModel.sendCallback(callbackId, null, activeStateChange.isActive(), activeStateChange.getTimestamp());
			}
		}
	}	

}

/*
 * Tracks whether each named app is running by consuming AppTrackerEvent messages from a Guava
 * EventBus through onStatusEvent. Each event first updates the app's Status under the appStatus
 * lock, then calls each registered AppStatusListener under the separate listeners lock. An app is
 * created the first time addApp or any event names it, and names keep that first-seen order.
 */
package com.lanraria.fenbevio;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppTracker {
	
	/**
	 * Also serves as the lock for appNamesOrdered, which only changes together with this map.
	 */
	private final Map<String, Status> appStatus = new HashMap<String, Status>(2);
	private final List<AppStatusListener> listeners = new ArrayList<AppStatusListener>(2);
	/**
	 * HashMap keeps no order, so this list records names in the order they were first added.
	 */
	private final List<String> appNamesOrdered = new ArrayList<String>(2);

	/**
	 * The status lock is released before listeners run, so no listener holds it while handling
	 * onStarted.
	 */
	private void appStarted( String appName ) {
		synchronized( appStatus ) {
			Status status = getAppStatus( appName );
			Status.setRunning( status, true );
		}
		synchronized( listeners ) {
			for( AppStatusListener listener : listeners ) 
				listener.onStarted( appName );
		}
	}
	
	private void appStopped( String appName ) {
		synchronized( appStatus ) {
			Status status = getAppStatus( appName );
			Status.setRunning( status, false );
		}
		synchronized( listeners ) {
			for( AppStatusListener listener : listeners )
				listener.onStopped( appName );
		}
	}
	
	/**
	 * Callers must hold the appStatus lock. An unknown name gets a new Status with running false
	 * and is appended to appNamesOrdered, so even a Stopped event for a never-seen app registers
	 * it.
	 */
	private Status getAppStatus( String appName ) {
		Status result = appStatus.get( appName );
		if( result == null ) {
			result = new Status(  );
			appStatus.put( appName, result );
			appNamesOrdered.add(appName);
		}
		return result;
	}
	
	public void addApp( String appName ) {
		synchronized( appStatus ) {
			if( !appStatus.containsKey( appName ))
				getAppStatus( appName );
		}
	}

	public void addListener( AppStatusListener listener ) {
		synchronized( listeners ) {
			listeners.add( listener );
		}
	}
	
	public void close() {
	}
	
	public String[] getAppNamesOrdered() {
		synchronized( appStatus ) {
			return appNamesOrdered.toArray( new String[0] );
		}
	}
	
	/**
	 * Returns a read-only view rather than a copy, so apps added later appear in it.
	 */
	public Map<String, Status> getApps() {
		synchronized( appStatus ) {
			return Collections.unmodifiableMap( appStatus );
		}
	}

	@Subscribe
	public void onStatusEvent( AppTrackerEvent event ) {
		if( event.event == AppTrackerEvent.AppActivityEvent.Started )
			appStarted( event.applicationName );
		if( event.event == AppTrackerEvent.AppActivityEvent.Stopped )
			appStopped( event.applicationName );
	}
	
	public void removeListener( AppStatusListener listener ) {
		synchronized( listeners ) {
			listeners.remove( listener );
		}
	}
	
	/**
	 * Listener for App status events. Add instances of this interface using the {@see AppTracker} #addListener( ) method.
	 */
    public interface AppStatusListener {
		/**
		 * Called when an app starts.
		 * @param appName The name of the app that started.
		 */
		void onStarted(String appName);

		/**
		 * Called when an app stops.
		 * @param appName The name of the app that stopped.
		 */
		void onStopped(String appName);
	}
	
	public class Status {
		private boolean running;
		
		public boolean getRunning() {
			return running;
		}
		
		static void setRunning( Status status, boolean running ) {
			status.running = running;
		}
	}
}

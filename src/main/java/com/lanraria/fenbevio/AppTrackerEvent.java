/*
 * Carries an app name and whether it started or stopped; AppTracker.onStatusEvent applies it to
 * that app's running flag.
 */
package com.lanraria.fenbevio;

public class AppTrackerEvent {
	
	public final String applicationName;
	public final AppActivityEvent event;
	
	public AppTrackerEvent( String applicationName, AppActivityEvent event ) {
		this.applicationName = applicationName;
		this.event = event;
	}
	
	public enum AppActivityEvent {
		Started,
		Stopped
	}
}

package com.lanraria.watchdog;

/**
 * Intent actions and extra names by which the watchdog receives login, logout and wait signals.
 */
public final class WatchDogMarker {

	/**
	 * Watchdog user has just logged in (intent action).
	 */
	public static final String ACTION_LOGIN = "com.lanraria.android.watchdog.LOGIN";

	/**
	 * Watchdog user has just logged out (intent action).
	 */
	public static final String ACTION_LOGOUT = "com.lanraria.android.watchdog.LOGOUT";

	/*
	 * Watchdog should stop all activities for a certain amount of time (intent
	 * action).
	 */
	public static final String ACTION_WAIT = "com.lanraria.android.watchdog.WAIT";

	/**
	 * How long to wait, until this time (value is long).
	 */
	public static final String EXTRA_WAIT_UNTIL = "waitUntil";

}

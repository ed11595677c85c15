/*
 * Supplies the stream names that key StatisticManager's definitions: one fixed system name, and
 * per-application names formed from the prefix, the application name and a suffix.
 */
package com.lanraria.fenbevio.statistic;

/**
 * Builds the stream names used as keys of the definition map. For example,
 * GetAppUsage("LanraRia") gives "Application.LanraRia.Usage".
 */
public class StatisticStreamNames {
	/**
	 * Not built from AppPrefix, so it is the one name that does not depend on an application.
	 */
	public final static String SystemRunning = "System.Running";

	private final static String AppPrefix = "Application.";

	/**
	 * Each suffix starts with a dot, so the application name sits between two dots.
	 */
	private final static String Sales = ".Sales";
	private final static String Usage = ".Usage";
	private final static String Running = ".Running";
	private final static String Sessions = ".Sessions";
	private final static String Crashes = ".Crashes";
	private final static String Navigations = ".Navigations";

	public static String GetAppCrashes(String appName) {
		return AppPrefix + appName + Crashes;
	}

	public static String GetAppNavigations(String appName) {
		return AppPrefix + appName + Navigations;
	}

	public static String GetAppRunning(String appName) {
		return AppPrefix + appName + Running;
	}

	/**
	 * StatisticManager defines no stream under this name, so adding data with it throws there.
	 */
	public static String GetAppSales(String appName) {
		return AppPrefix + appName + Sales;
	}

	public static String GetAppSessions(String appName) {
		return AppPrefix + appName + Sessions;
	}

	public static String GetAppUsage(String appName) {
		return AppPrefix + appName + Usage;
	}
}

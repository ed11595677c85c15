/*
 * Collapses the status bar panels through reflection on StatusBarManager, looking up collapse and
 * falling back to collapsePanels once at construction. If neither method exists, collapse does
 * nothing, and failures while invoking are ignored.
 */
package com.lanraria.watchdog;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class StatusBarCollapser {
	private final Object statusBarManager;
	private Method collapseMethod;

	public static StatusBarCollapser create(Context context) throws ClassNotFoundException {
		// If this service is null, invoke throws and collapse swallows the exception.
		Object service = context.getSystemService("statusbar");
		return new StatusBarCollapser(service);
	}

	private StatusBarCollapser(Object statusBarManager)	throws ClassNotFoundException {
		this.statusBarManager = statusBarManager;
		Class<?> statusBarManagerClass = Class.forName("android.app.StatusBarManager");

		// try to obtain the Collapse method
		try {
			collapseMethod = statusBarManagerClass.getMethod("collapse");
			collapseMethod.setAccessible(true);
		} catch (Exception e) {
			// If this failed too, there is no way we can hide the status bar
			try {
				collapseMethod = statusBarManagerClass.getMethod("collapsePanels");
				collapseMethod.setAccessible(true);
			} catch (Exception e2) {
				collapseMethod = null;
				Log.e("StatusBarManager", "Could not find collapse method, so status bar panels will be available for user!!");
			}
		}

	}

	void collapse() {
		if (collapseMethod != null) {
			try {
				collapseMethod.invoke(statusBarManager);
			} catch (Exception e) {
			}
		}
	}
}

/*
 * Reports the current app's status over the RPC interface "apps.current.status" by delegating each
 * call to AppStatusManagerInterface. set maps a status word to the matching call using the app's
 * own name, and dispose disposes the status manager itself.
 */
package com.lanraria.objectmodel.apps.current;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.apps.AppStatusManagerInterface;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

@RPCInterface("apps.current.status")
public class Status implements Disposable {
	private final App currentApp;
	private final AppStatusManagerInterface appStatusManager;

	@Inject
	public Status(App currentApp, AppStatusManagerInterface appStatusManager) {
		this.currentApp = currentApp;
		this.appStatusManager = appStatusManager;
	}

	@Override
	@RPCHideMethod
	public void dispose() {
		appStatusManager.dispose();
	}

	public void idle(String name) {
		appStatusManager.idle(name);
	}

	public void idleResumed(String name) {
		appStatusManager.idleResumed(name);
	}

	public void set(String method) {
		String appName = currentApp.getInfo().getName();
		// Matches exact, case-sensitive words. For example, set("idle") calls idle with the app's
		// name, while "Idle" throws IllegalArgumentException, and a null method throws
		// NullPointerException from the string switch.
		switch (method) {
		case "started":
			started(appName);
			break;
		case "stopped":
			stopped(appName);
			break;
		case "idleResumed":
			idleResumed(appName);
			break;
		case "idle":
			idle(appName);
			break;
		default:
			throw new IllegalArgumentException("status values unknown: " + method);
		}
	}

	public void started(String name) {
		appStatusManager.started(name);
	}

	public void stopped(String name) {
		appStatusManager.stopped(name);
	}
}

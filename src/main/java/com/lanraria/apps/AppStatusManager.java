/*
 * Tracks which app ids have started and reports status changes on an event bus. started and
 * stopped change the tracked list under a lock and ignore repeats. After leaving the lock they
 * post a status event, then a tracker event. idle and idleResumed post without tracking, and
 * dispose stops every app still tracked.
 */
package com.lanraria.apps;

import com.google.common.eventbus.EventBus;
import events.StatusEvent;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.fenbevio.AppTrackerEvent;

import java.util.ArrayList;
import java.util.List;

public class AppStatusManager implements AppStatusManagerInterface, Disposable {

	private final EventBus eventBus;
	private final Object syncRoot = new Object();
	private final List<String> startedApps = new ArrayList<>();

	@Inject
	public AppStatusManager(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public void dispose() {
		// stopped re-enters this lock and removes the first entry, so each pass shrinks the list
		// until it is empty; here its events are posted while the lock is held.
		synchronized (syncRoot) {
			while (!startedApps.isEmpty()) {
				stopped(startedApps.get(0));
			}
		}
	}

	@Override
	public void idle(String appInfo) {
		eventBus.post(new StatusEvent(StatusEvent.StatusEventType.AppIdle, appInfo));
	}

	@Override
	public void idleResumed(String value) {
		eventBus.post(new StatusEvent(StatusEvent.StatusEventType.AppIdleResumed, value));
	}

	@Override
	public void started(String appInfo) {
		synchronized (syncRoot) {
			// A second start of the same id posts nothing, and stopped likewise ignores ids that
			// aren't tracked.
			if (startedApps.contains(appInfo)) {
				return;
			}
			startedApps.add(appInfo);
		}
		eventBus.post(new StatusEvent(StatusEvent.StatusEventType.AppStarted, appInfo));
		eventBus.post(new AppTrackerEvent(appInfo, AppTrackerEvent.AppActivityEvent.Started));
	}

	@Override
	public void stopped(String appInfo) {
		synchronized (syncRoot) {
			if (!startedApps.contains(appInfo)) {
				return;
			}
			startedApps.remove(appInfo);
		}
		eventBus.post(new StatusEvent(StatusEvent.StatusEventType.AppClosed, appInfo));
		eventBus.post(new AppTrackerEvent(appInfo, AppTrackerEvent.AppActivityEvent.Stopped));
	}
}

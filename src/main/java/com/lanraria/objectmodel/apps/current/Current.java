/*
 * Exposes the app this object belongs to over the RPC interface "apps.current". Getters and
 * UI-thread actions delegate to the injected App, and script callbacks registered by id are
 * notified of events. Back and home events arrive through the Guava EventBus and reach their
 * callbacks only while this app is in the foreground. Show, resume, pause and hide come from
 * AppManager listeners that ignore every app but this one. The constructor subscribes to both
 * sources and dispose unsubscribes from both.
 */
package com.lanraria.objectmodel.apps.current;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.apps.AppManager;
import com.lanraria.events.BackEvent;
import com.lanraria.events.HomeEvent;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.HashSet;
import java.util.Set;

@RPCInterface("apps.current")
public class Current implements Disposable {

	final App current;
	final ObjectModel objectModel;
	final EventHandlers eventHandlers;
	final EventBus eventBus;

	/**
	 * Callback ids keyed by event kind. Duplicates collapse, so each id gets one callback per
	 * event.
	 */
	final Set<Integer> backListeners;
	final Set<Integer> homeListeners;
	final Set<Integer> showListeners;
	final Set<Integer> resumeListeners;
	final Set<Integer> pauseListeners;
	final Set<Integer> hideListeners;

	final AppManager appManager;
	final AppShowedListener appShowedListener;
	final AppResumedListener appResumedListener;
	final AppPausedListener appPausedListener;
	final AppHiddenListener appHiddenListener;

	@Inject
	public Current(App current, AppManager appManager, ObjectModel objectModel, EventBus eventBus) {
		this.current = current;
		this.objectModel = objectModel;
		this.eventHandlers = new EventHandlers();
		this.eventBus = eventBus;
		// The inner EventHandlers instance is registered rather than this, so only its @Subscribe
		// methods receive events. dispose must unregister this same instance.
		this.eventBus.register(eventHandlers);
		this.backListeners = new HashSet<Integer>();
		this.homeListeners = new HashSet<Integer>();
		this.showListeners = new HashSet<Integer>();
		this.resumeListeners = new HashSet<Integer>();
		this.pauseListeners = new HashSet<Integer>();
		this.hideListeners = new HashSet<Integer>();

		this.appManager = appManager;
		appShowedListener = new AppShowedListener();
		appResumedListener = new AppResumedListener();
		appPausedListener = new AppPausedListener();
		appHiddenListener = new AppHiddenListener();

		appManager.addAppShowedListener(appShowedListener);
		appManager.addAppResumedListener(appResumedListener);
		appManager.addAppPausedListener(appPausedListener);
		appManager.addAppHiddenListener(appHiddenListener);
	}

	@MethodRunOnUIThread
	public void close() {
		current.requestClose();
	}

	@MethodAccessibleUnlicensed
	public String config() {
		return current.getConfig().getConfig();
	}

	@Override
	@RPCHideMethod
	public void dispose() {
		eventBus.unregister(eventHandlers);
		// Removes the same listener instances added in the constructor; after dispose, no
		// callbacks from this object fire.
		appManager.removeAppShowedListener(appShowedListener);
		appManager.removeAppResumedListener(appResumedListener);
		appManager.removeAppPausedListener(appPausedListener);
		appManager.removeAppHiddenListener(appHiddenListener);
	}

	public String guid() {
		return current.getInfo().getGuid();
	}

	public int id() {
		return current.getId();
	}

	@MethodRunOnUIThread
	public void loading() {
		current.loading();
	}

	@MethodRunOnUIThread
	public void makeFullscreen() {
		current.makeFullscreen();
	}

	public String mode() {
		return current.getConfig().getMode();
	}

	public boolean nonImmersive() {
		return current.getConfig().isNonImmersive();
	}

	@MethodAccessibleUnlicensed
	@MethodRunOnUIThread
	public void ready() {
		current.ready();
	}

	@MethodAccessibleUnlicensed
	public void registerBackListener(int id) {
		backListeners.add(id);
	}

	public void registerHideListener(int id) {
		hideListeners.add(id);
	}

	public void registerHomeListener(int id) {
		homeListeners.add(id);
	}

	public void registerPauseListener(int id) {
		pauseListeners.add(id);
	}

	public void registerResumeListener(int id) {
		resumeListeners.add(id);
	}

	public void registerShowListener(int id) {
		showListeners.add(id);
	}

	@MethodRunOnUIThread
	public void revertFullscreen() {
		current.revertFullscreen();
	}

	@MethodAccessibleUnlicensed
	public void unregisterBackListener(int id) {
		backListeners.remove(id);
	}

	public void unregisterHideListener(int id) {
		hideListeners.remove(id);
	}

	public void unregisterHomeListener(int id) {
		homeListeners.remove(id);
	}

	public void unregisterPauseListener(int id) {
		pauseListeners.remove(id);
	}

	public void unregisterResumeListener(int id) {
		resumeListeners.remove(id);
	}

	public void unregisterShowListener(int id) {
		showListeners.remove(id);
	}

	@MethodRunOnUIThread
	public void loading(String url) {
		current.loading(url);
	}

	public class EventHandlers {

		@Subscribe
		public void handleBackEvent(BackEvent e) {
			// Back presses reach callbacks only when AppManager reports this app in the
			// foreground, so an app in the background with registered ids sends nothing.
			if (appManager.isForeground(current))
				for (int id : backListeners)
					objectModel.sendCallback(id, null);
		}

		@Subscribe
		public void handleHomeEvent(HomeEvent e) {
			// Same foreground gate as back events, applied to homeListeners.
			if (appManager.isForeground(current))
				for (int id : homeListeners)
					objectModel.sendCallback(id, null);
		}
	}

	class AppShowedListener implements AppManager.AppListener {
		@Override
		public void onChanged(App app) {
			// Reference comparison: callbacks fire only when the changed app is this exact
			// injected App instance. Unlike the listeners in Apps, no app id is sent.
			if (current == app) {
				for (int listener : showListeners)
					objectModel.sendCallback(listener, null);
			}
		}
	}

	class AppResumedListener implements AppManager.AppListener {
		@Override
		public void onChanged(App app) {
			// Same filter as AppShowedListener, driven by resumeListeners.
			if (current == app) {
				for (int listener : resumeListeners)
					objectModel.sendCallback(listener, null);
			}
		}
	}

	class AppPausedListener implements AppManager.AppListener {
		@Override
		public void onChanged(App app) {
			// Same filter as AppShowedListener, driven by pauseListeners.
			if (current == app) {
				for (int listener : pauseListeners)
					objectModel.sendCallback(listener, null);
			}
		}
	}

	class AppHiddenListener implements AppManager.AppListener {
		@Override
		public void onChanged(App app) {
			// Same filter as AppShowedListener, driven by hideListeners.
			if (current == app) {
				for (int listener : hideListeners)
					objectModel.sendCallback(listener, null);
			}
		}
	}
}

/*
 * Tracks launched apps as a tree of AppNodes, indexed by app id, and stacks their root views in
 * the appRoot container, where only the last child is visible and focusable. launch, show, hide
 * and close change that stack and then call checkEvents. checkEvents compares the top node, gated
 * by the activity started and resumed flags, with the last one reported and fires the hidden,
 * showed, paused and resumed listeners. Settings arrive through a Configurations listener and are
 * passed to each new App. appRoot is only looked up in launch, so launch must run before any call
 * that touches views.
 */
package com.lanraria.apps;

import android.app.ActivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.lanraria.R;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.Settings;
import com.lanraria.core.ActivityViews;
import com.lanraria.ui.view.web.PingCallback;
import com.lanraria.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AppManager {

	public interface AppListener {
		void onChanged(App app);
	}

	/**
	 * An inner class, so it uses the manager's factory, settings, apps map and appRoot. The
	 * constructor links the node under its parent, indexes it by app id, and adds its view either
	 * on top, taking focus and moving the task to the front, or at index 0.
	 */
	public class AppNode {

		final App app;
		final List<AppNode> children = new LinkedList<>();
		AppNode parent;

		AppNode(AppManifest appInfo, AppConfig config, AppNode appParent, boolean atBottom) {
			// No parent ViewManager is passed, so makeFullscreen and revertFullscreen do nothing
			// for these apps.
			app = factory.create(appInfo, config, settings, null);
			if (appParent != null) {
				this.parent = appParent;
				appParent.children.add(this);
			}
			apps.put(app.getId(), this);

			// Add views in the right order for proper Z order.
			if (!atBottom) {
				appRoot.addView(app.getView());
				updateVisibility();
				app.getView().requestFocus();

				AppManager.this.moveToFront();
			} else {
				// Index 0 places the view under the others, so updateVisibility leaves it GONE
				// unless it is the only child.
				appRoot.addView(app.getView(), 0);
				updateVisibility();
			}
		}

		/**
		 * Descendants are cleared depth-first before this node's own app.
		 */
		void clearPrivateData(boolean cache, boolean cookies, boolean offlineStorage) {
			for (AppNode node : this.children) {
				node.clearPrivateData(cache, cookies, offlineStorage);
			}
			this.app.clearPrivateData(cache, cookies, offlineStorage);
		}

		public void close() {
			// Iterates a copy because each child's close removes it from this list. Children go
			// first; then the node leaves its parent, the map and the container, and the app is
			// disposed last.
			for (AppNode child : new ArrayList<>(children)) {
				child.close();
			}
			children.clear();
			if (parent != null) {
				parent.children.remove(this);
			}

			apps.remove(app.getId());

			appRoot.removeView(app.getView());
			updateVisibility();
			app.dispose();
		}

		public App getApp() {
			return this.app;
		}

		public Iterable<AppNode> getChildren() {
			return this.children;
		}

		public AppNode getParent() {
			return this.parent;
		}

		/**
		 * Moving the view to index 0 uncovers the one below. Example: stack [A,B,C] with C hidden
		 * becomes [C,A,B], and B is now visible.
		 */
		public void hide() {
			appRoot.removeView(app.getView());
			appRoot.addView(app.getView(), 0);
			updateVisibility();
		}

		/**
		 * False when appRoot is unset or empty; otherwise true only for the last child, which
		 * updateVisibility keeps visible.
		 */
		public boolean isTop() {
			return (appRoot != null && appRoot.getChildCount() > 0)
					&& appRoot.getChildAt(appRoot.getChildCount() - 1) == app.getView();
		}

		/**
		 * bringChildToFront runs only when the view is not already on top, but focus and the task
		 * move happen every time.
		 */
		public void show() {
			if (!isTop()) {
				appRoot.bringChildToFront(app.getView());
				updateVisibility();
			}
			app.getView().requestFocus();

			AppManager.this.moveToFront();
		}
	}

	private final ActivityManager activityManager;
	private final ActivityViews viewProvider;
	private final Log log;
	/* package */final HashMap<Integer, AppNode> apps;
	private ViewGroup appRoot;
	private final AppFactory factory;
	private Settings settings;
	/**
	 * Set by the activity event handlers; these flags gate getStartedNode and getResumedNode.
	 */
	private boolean lanraRiaIsStarted = false;
	private boolean lanraRiaIsResumed = false;
	/**
	 * The nodes last reported to listeners; checkEvents diffs against them.
	 */
	private AppNode startedNode;
	private AppNode resumedNode;
	private final List<AppListener> appShowedListeners = new ArrayList<>();
	private final List<AppListener> appHiddenListeners = new ArrayList<>();
	private final List<AppListener> appResumedListeners = new ArrayList<>();
	private final List<AppListener> appPausedListeners = new ArrayList<>();
	@Inject
	public AppManager(AppFactory factory, ActivityManager activityManager, ActivityViews viewProvider, Log log, Configurations configurations) {

		this.factory = factory;
		this.activityManager = activityManager;
		this.apps = new HashMap<>();
		this.viewProvider = viewProvider;
		this.log = log;

		Configurations.ConfigurationListener listener = new Configurations.ConfigurationListener() {
			@Override
			public void onLoaded(Settings result) {
				settings = result;
			}

			@Override
			public void onError(Exception e) {}
		};
		// Catches settings loaded later; until a load succeeds, settings stays as set, and errors
		// are ignored.
		configurations.addSettingsListener(listener);
		// The settings the app read before this manager existed (at its start) reach it as well.
		configurations.getSettings(listener);
	}

	/**
	 * The order is paused for the old resumed node, then hidden for the old started node and
	 * showed for the new one, then resumed for the new node. Example: an activity pause clears the
	 * resumed flag, so the new resumed node is null; only the paused listeners run, since the
	 * started node is unchanged.
	 */
	private synchronized void checkEvents() {
		final AppNode newStartedNode = getStartedNode();
		final AppNode newResumedNode = getResumedNode();
		if (resumedNode != newResumedNode && resumedNode != null) {
			for (AppListener listener : appPausedListeners) {
				listener.onChanged(resumedNode.getApp());
			}
		}
		if (startedNode != newStartedNode) {
			if (startedNode != null) {
				for (AppListener listener : appHiddenListeners) {
					listener.onChanged(startedNode.getApp());
				}
				log.info("LanraRia", 1000, "App hidden: " + startedNode.getApp().getInfo().getName());
			}

			if (newStartedNode != null) {
				for (AppListener listener : appShowedListeners) {
					listener.onChanged(newStartedNode.getApp());
				}
				String title = newStartedNode.getApp().getInfo().getName();
				log.info("LanraRia", 1000, "App showed: " + title);
			}
		}
		if (resumedNode != newResumedNode && newResumedNode != null) {
			for (AppListener listener : appResumedListeners) {
				listener.onChanged(newResumedNode.getApp());
			}
		}
		startedNode = newStartedNode;
		resumedNode = newResumedNode;

	}

	/**
	 * Only one node can be top, because isTop matches the last child of appRoot.
	 */
	private AppNode getResumedNode() {
		if (lanraRiaIsResumed) {
			for (final AppNode node : apps.values()) {
				if (node.isTop()) {
					return node;
				}
			}
		}
		return null;
	}

	private AppNode getStartedNode() {
		if (lanraRiaIsStarted) {
			for (final AppNode node : apps.values()) {
				if (node.isTop()) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Every child but the last is GONE and loses focusability, so only the top app can take input.
	 */
	private void updateVisibility() {
		for (int i = 0; i < appRoot.getChildCount(); i++) {
			final View childView = appRoot.getChildAt(i);
			final boolean visible = i == appRoot.getChildCount() - 1;
			childView.setVisibility(visible ? View.VISIBLE : View.GONE);
			childView.setFocusable(visible);
			childView.setFocusableInTouchMode(visible);
		}
	}

	public void addAppHiddenListener(AppListener listener) {
		appHiddenListeners.add(listener);
	}

	public void addAppPausedListener(AppListener listener) {
		appPausedListeners.add(listener);
	}

	public void addAppResumedListener(AppListener listener) {
		appResumedListeners.add(listener);
	}

	public void addAppShowedListener(AppListener listener) {
		appShowedListeners.add(listener);
	}

	/**
	 * The app must be one launched here and not yet closed, or the node lookup yields null; close,
	 * hide, show, isActive and isForeground rely on the same lookup.
	 */
	public void clearPrivateData(App app, boolean cache, boolean cookies, boolean privateStorage) {
		final AppNode node = this.apps.get(app.getId());
		node.clearPrivateData(cache, cookies, privateStorage);
	}

	public void close(App app) {
		final AppNode appNode = this.apps.get(app.getId());
		appNode.close();
		checkEvents();
	}

	public App getByInstanceId(int instanceId) {
		if (apps.containsKey(instanceId)) {
			return apps.get(instanceId).app;
		}
		return null;
	}

	public void handleActivityPausedEvent() {
		lanraRiaIsResumed = false;
		checkEvents();
	}

	public void handleActivityResumedEvent() {
		lanraRiaIsResumed = true;
		checkEvents();
	}

	public void handleActivityStartedEvent() {
		lanraRiaIsStarted = true;
		checkEvents();
	}

	public void handleActivityStoppedEvent() {
		lanraRiaIsStarted = false;
		checkEvents();
	}

	public void hide(App app) {
		final AppNode node = this.apps.get(app.getId());
		node.hide();
		checkEvents();
	}

	/**
	 * Compares against the node computed now, not the one checkEvents stored last.
	 */
	public boolean isActive(App app) {
		final AppNode node = this.apps.get(app.getId());
		return node == getResumedNode();
	}

	public boolean isForeground(App app) {
		final AppNode node = this.apps.get(app.getId());
		return node == getStartedNode();
	}

	public App launch(AppManifest appInfo, AppConfig config, App parent, boolean atBottom) {
		// The container is looked up again on every launch.
		this.appRoot = (ViewGroup) this.viewProvider.findView(R.id.appContainer);

		final AppNode appNode;
		// A null manifest is only logged; launch goes on.
		if (appInfo == null) {
			this.log.error("LanraRia", 1000, "appInfo == null!!!!");
		}
		if (parent != null) {
			// If the parent is not tracked here, the lookup yields null and the new node becomes a
			// root.
			appNode = new AppNode(appInfo, config, apps.get(parent.getId()), atBottom);
		} else {
			appNode = new AppNode(appInfo, config, null, atBottom);
		}
		checkEvents();
		return appNode.getApp();
	}

	/**
	 * Brings the first app task to the front; does nothing when there are no tasks.
	 */
	public void moveToFront() {
		Iterator<ActivityManager.AppTask> iterator = this.activityManager.getAppTasks().iterator();
		if (iterator.hasNext()) {
			iterator.next().moveToFront();
		}
	}

	public void ping(final PingCallback callback) {
		// Same guard counter as App.ping, which answers exactly once per call. Example: top node C
		// under B under root A takes the counter 1→4, the three replies take it to 1, and the
		// guard decrement reaches 0 and pongs.
		final AtomicInteger atomicInteger = new AtomicInteger(1);
		for (AppNode appNode : this.apps.values()) {

			// Ping the top app and each of its ancestors.
			if (appNode.isTop()) {
				do {
					atomicInteger.incrementAndGet();
					appNode.app.ping(() -> {
						if(atomicInteger.decrementAndGet() == 0){
							callback.pong();
						}
					});
					appNode = appNode.parent;
				} while (appNode != null);
			}
		}
		if(atomicInteger.decrementAndGet() == 0){
			callback.pong();
		}
	}

	public void removeAppHiddenListener(AppListener listener) {
		appHiddenListeners.remove(listener);
	}

	public void removeAppPausedListener(AppListener listener) {
		appPausedListeners.remove(listener);
	}

	public void removeAppResumedListener(AppListener listener) {
		appResumedListeners.remove(listener);
	}

	public void removeAppShowedListener(AppListener listener) {
		appShowedListeners.remove(listener);
	}

	/**
	 * Applies to nodes created afterwards; a later settings load overwrites it.
	 */
	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	public void show(App app) {
		final AppNode node = this.apps.get(app.getId());
		node.show();
		checkEvents();
	}
}

/*
 * Holds the state of one running app: its id, manifest, config and settings, plus the object
 * factory, view and own ViewManager taken from a child injector built around this App. Object
 * models are kept in a map keyed by context id; each one removes itself from the map when
 * destroyed. Ready listeners queue until ready() hides the loading overlay and runs them, and any
 * listener added later runs at once. ping fans out to the loaded web views and answers once all
 * have replied, and fullscreen changes go through the parent ViewManager when one was given.
 */
package com.lanraria.apps;

import android.util.Log;
import android.view.View;

import com.google.inject.Injector;
import com.lanraria.configuration.data.Settings;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelFactory;
import com.lanraria.ui.view.ViewData;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.PingCallback;
import com.lanraria.ui.view.web.WebViewInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class App {

	private final AppView appView;
	private final int id;
	private final ArrayList<Runnable> readyListeners = new ArrayList<>();
	private final HashMap<Integer, ObjectModel> objectModelMap = new HashMap<>();
	private final ObjectModelFactory objectModelFactory;
	private final ViewManager viewManager;
	private final ViewManager parentViewManager;
	private final AppConfig config;
	private final AppManifest info;
	private final Settings settings;
	private Runnable requestCloseListener;
	private boolean isReady = false;
	private final List<WeakReference<WebViewInterface>> webViewReferences = new ArrayList<>();

	public App(Injector parent, UniqueId id, AppManifest info, AppConfig config, Settings settings, ViewManager parentViewManager) {
		// AppManager uses this id as the key of its apps map.
		this.id = id.next();
		this.info = info;
		this.config = config;
		this.settings = settings;
		AppModule module = new AppModule(this);
		// The instances below come from a child injector that adds AppModule, built over this App,
		// while the parent's bindings stay visible.
		Injector current = parent.createChildInjector(module);
		this.objectModelFactory = current.getInstance(ObjectModelFactory.class);
		this.appView = current.getInstance(AppView.class);

		this.viewManager = current.getInstance(ViewManager.class);
		this.parentViewManager = parentViewManager;
		// Browser manifests drop the overlay at once; other apps keep it until ready() is called.
		if (info.isBrowser()) {
			appView.hideLoadingOverlay();
		}
	}

	/**
	 * isReady is set and the queue flushed under the same lock addReadyListener takes, so a
	 * concurrent listener is either queued before the flush or run directly, never both.
	 */
	private void triggerReady() {
		synchronized (this.readyListeners) {
			this.isReady = true;
			for (Runnable r : this.readyListeners) {
				r.run();
			}
			this.readyListeners.clear();
		}

	}

	public void addReadyListener(Runnable r) {
		synchronized (this.readyListeners) {
			if (this.isReady) {
				r.run();
			} else {
				this.readyListeners.add(r);
			}

		}
	}

	/**
	 * Weak references let web views be collected; ping skips entries whose referent is gone.
	 */
	public void addWebView(WebViewInterface wvi) {
		webViewReferences.add(new WeakReference<>(wvi));
	}

	/**
	 * Each tracked object model's web view controller deletes the chosen kinds of data.
	 */
	public void clearPrivateData(boolean cache, boolean cookies, boolean offlineStorage) {
		Iterable<ObjectModel> objectModels = getObjectModels();
		for (ObjectModel om : objectModels) {
			om.getWebView().getController().deletePrivateData(cache, cookies, offlineStorage);
		}
	}

	public ObjectModel createObjectModel(WebViewInterface webView) {
		if (webView == null) {
			throw new IllegalArgumentException("webView is null");
		}

		final ObjectModel objectModel = this.objectModelFactory.create(webView);
		// The destroy listener drops the model from the map by context id, so destroyed models are
		// not returned by getObjectModel.
		objectModel.setOnDestroyListener(() -> objectModelMap.remove(objectModel.getContextID()));
		this.objectModelMap.put(objectModel.getContextID(), objectModel);
		return objectModel;
	}

	/**
	 * The view manager is emptied first; every object model still in the map afterwards is logged
	 * with a warning and disposed.
	 */
	public void dispose() {
		this.viewManager.removeAll();
		final Collection<ObjectModel> objectModels = this.objectModelMap.values();
		for (ObjectModel objectModel : objectModels) {
			Log.w("App", "Disposing object model, was not added to the ViewManager");
			objectModel.dispose();
		}
	}

	public AppView getAppView() {
		return this.appView;
	}

	public AppConfig getConfig() {
		return config;
	}

	public int getId() {
		return id;
	}

	public AppManifest getInfo() {
		return info;
	}

	public ObjectModel getObjectModel(int instanceId) {
		return this.objectModelMap.get(instanceId);
	}

	public Iterable<ObjectModel> getObjectModels() {
		return this.objectModelMap.values();
	}

	public Settings getSettings() {
		return settings;
	}

	public View getView() {
		return this.appView.getView();
	}

	public void loading() {
		this.appView.showLoadingOverlay();
	}

	public void makeFullscreen() {
		if (this.parentViewManager != null) {
			// The ViewData for this app's root view is looked up through its id in the parent
			// manager, flagged fullscreen, then applied by updatePositionAndSize.
			final ViewData data = this.parentViewManager.findViewData(this.parentViewManager.findId(this.appView.getView()));
			data.Fullscreen = true;
			this.parentViewManager.updatePositionAndSize(data);
		}
	}

	public void ping(final PingCallback callback) {
		// The counter starts at 1 as a guard so pong cannot fire while the loop still runs; each
		// loaded view adds one, and the final decrement removes the guard. Example: two loaded
		// views take it 1→3; both replies take it to 1, the guard to 0, and pong runs once. With
		// no loaded views it goes 1→0 and pong runs at once.
		final AtomicInteger atomicInteger = new AtomicInteger(1);
		for (WeakReference<WebViewInterface> reference : this.webViewReferences) {
			WebViewInterface wvi = reference.get();
			if (wvi != null && wvi.isPageLoaded()) {
				atomicInteger.incrementAndGet();
				wvi.ping(() -> {
					if(atomicInteger.decrementAndGet() == 0){
						callback.pong();
					}
				});
			}
		}
		if(atomicInteger.decrementAndGet() == 0){
			callback.pong();
		}
	}

	public void ready() {
		this.appView.hideLoadingOverlay();
		this.triggerReady();
	}

	/**
	 * Unlike createObjectModel, the model comes from elsewhere, but it gets the same destroy
	 * listener and map entry.
	 */
	public void registerExternalObjectModel(ObjectModel objectModel) {
		objectModel.setOnDestroyListener(() -> objectModelMap.remove(objectModel.getContextID()));
		this.objectModelMap.put(objectModel.getContextID(), objectModel);
	}

	/**
	 * The model is disposed before it leaves the map; an unknown id does nothing.
	 */
	public void removeObjectModel(final int contextId) {
		ObjectModel om = this.objectModelMap.get(contextId);
		if (om != null) {
			om.dispose();
			this.objectModelMap.remove(contextId);
		}
	}

	public void removeReadyListener(Runnable r) {
		synchronized (this.readyListeners) {
			this.readyListeners.remove(r);
		}
	}

	/**
	 * Does nothing until setRequestCloseListener has given a listener.
	 */
	public void requestClose() {
		if (this.requestCloseListener != null) {
			this.requestCloseListener.run();
		}
	}

	public void revertFullscreen() {
		if (this.parentViewManager != null) {
			final ViewData data = this.parentViewManager.findViewData(this.parentViewManager.findId(this.appView.getView()));
			data.Fullscreen = false;
			this.parentViewManager.updatePositionAndSize(data);
		}
	}

	public void setRequestCloseListener(Runnable requestCloseListener) {
		this.requestCloseListener = requestCloseListener;
	}

	/**
	 * Only forgets the model; unlike removeObjectModel, it does not dispose it.
	 */
	public void unregisterExternalObjectModel(ObjectModel objectModel) {
		this.objectModelMap.remove(objectModel.getContextID());
	}

	/**
	 * The text is set before the overlay is shown.
	 */
	public void loading(String string) {
		this.appView.setLoadingOverlayText(string);
		this.appView.showLoadingOverlay();
	}

}

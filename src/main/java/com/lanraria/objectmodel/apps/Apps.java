/*
 * Exposes app management over the RPC interface "apps". It reads manifests, launches apps, and
 * forwards close, hide, show and state queries to AppManager by instance id; an id matching no app
 * gives null, false or no action. It also relays app lifecycle changes to script callbacks: four
 * inner listeners added to AppManager in the constructor walk their id set and send each callback
 * the changed app's id. dispose removes the same four listener instances, which is what stops
 * AppManager from notifying this object.
 */
package com.lanraria.objectmodel.apps;

import android.net.Uri;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.apps.AppConfig;
import com.lanraria.apps.AppManager;
import com.lanraria.apps.AppManifest;
import com.lanraria.apps.AppManifests;
import com.lanraria.core.NodeAssetsInstaller;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

@RPCInterface("apps")
public class Apps implements Disposable {

	final AppManifests appManifests;
	final AppManager appManager;
	final App current;
	final ObjectModel objectModel;
	final ScheduledExecutorService executorService;
	final NodeAssetsInstaller nodeJs;

	/**
	 * Callback ids registered from script, one set per lifecycle change. Because these are
	 * HashSets, registering an id twice stores it once, and it is called once per change.
	 */
	final Set<Integer> showListeners;
	final Set<Integer> resumeListeners;
	final Set<Integer> pauseListeners;
	final Set<Integer> hideListeners;

	/**
	 * Held in fields so dispose can pass these exact instances to the matching remove calls.
	 */
	final AppShowedListener appShowedListener;
	final AppResumedListener appResumedListener;
	final AppPausedListener appPausedListener;
	final AppHiddenListener appHiddenListener;

	@Inject
	public Apps(AppManifests appManifests, AppManager appManager, App current, ObjectModel objectModel,
			ScheduledExecutorService executorService, NodeAssetsInstaller nodeJs) {
		this.appManifests = appManifests;
		this.appManager = appManager;
		this.current = current;
		this.objectModel = objectModel;
		this.executorService = executorService;
		this.nodeJs = nodeJs;

		showListeners = new HashSet<Integer>();
		resumeListeners = new HashSet<Integer>();
		pauseListeners = new HashSet<Integer>();
		hideListeners = new HashSet<Integer>();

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
	public void close(int id) {
		App app = appManager.getByInstanceId(id);

		if (app != null)
			appManager.close(app);
	}

	public void deletePrivateData(final int id, final boolean storage, final boolean persistent, final boolean cache,
			final int callbackId) {

		// The work is posted to the web view's view, so this method returns before clearing runs.
		// The callback is sent with a null result even when no app matches id.
		objectModel.getWebView().getView().post(() -> {
			App app = appManager.getByInstanceId(id);

			if (app != null)
				app.clearPrivateData(storage, persistent, cache);

			objectModel.sendCallback(callbackId, null);
		});
	}

	@Override
	public void dispose() {
		appManager.removeAppShowedListener(appShowedListener);
		appManager.removeAppResumedListener(appResumedListener);
		appManager.removeAppPausedListener(appPausedListener);
		appManager.removeAppHiddenListener(appHiddenListener);
	}

	public Manifest findByName(String name) {
		AppManifest manifest = appManifests.findByName(name);

		if (manifest != null)
			return new Manifest(manifest);

		return null;
	}

	/**
	 * Builds a fresh list of Manifest copies on each call; an empty manifest collection gives an
	 * empty list.
	 */
	public Iterable<Manifest> getAll() {
		List<Manifest> list = new ArrayList<Manifest>();

		for (AppManifest manifest : appManifests.getAll())
			list.add(new Manifest(manifest));

		return list;
	}

	public Manifest getByGuid(String guid) {
		AppManifest manifest = appManifests.getByGuid(guid);

		if (manifest != null)
			return new Manifest(manifest);

		return null;
	}

	@MethodRunOnUIThread
	@RPCMethod("config")
	public String getConfig(int id) {
		App app = appManager.getByInstanceId(id);

		if (app != null)
			return app.getConfig().getConfig();

		return null;
	}

	@MethodRunOnUIThread
	@RPCMethod("guid")
	public String getGuid(int id) {
		App app = appManager.getByInstanceId(id);

		if (app != null)
			return app.getInfo().getGuid();

		return null;
	}

	@MethodRunOnUIThread
	@RPCMethod("mode")
	public String getMode(int id) {
		App app = appManager.getByInstanceId(id);

		if (app != null)
			return app.getConfig().getMode();

		return null;
	}

	@MethodRunOnUIThread
	@RPCMethod("nonImmersive")
	public boolean getNonImmersive(int id) {
		App app = appManager.getByInstanceId(id);

		// Short-circuits, so an unknown id returns false without reading any config.
		return app != null && app.getConfig().isNonImmersive();
	}

	@MethodRunOnUIThread
	public void hide(int id) {
		App app = appManager.getByInstanceId(id);

		if (app != null)
			appManager.hide(app);
	}

	@MethodRunOnUIThread
	public boolean isActive(int id) {
		App app = appManager.getByInstanceId(id);

		return app != null && appManager.isActive(app);
	}

	@MethodRunOnUIThread
	public boolean isForeground(int id) {
		App app = appManager.getByInstanceId(id);

		return app != null && appManager.isForeground(app);
	}

	@MethodRunOnUIThread
	public int launch(String guid, String config, String mode, boolean active, boolean overlapMainWindow,
			String visibility) {
		AppManifest manifest = appManifests.getByGuid(guid);

		AppConfig appConfig = new AppConfig(config, mode, manifest, overlapMainWindow, visibility);

		// The app owning this object is re-fetched from AppManager by its own id and passed with
		// the manifest and config. active is negated before being passed, and the new app's
		// instance id is returned to the caller.
		return appManager.launch(manifest, appConfig, appManager.getByInstanceId(current.getId()), !active).getId();
	}

	public void prepareNodeJs(int callbackId) {
		// Nothing is sent here directly; the null-result callback goes out only when importAsync
		// runs the completion lambda.
		nodeJs.importAsync(() -> objectModel.sendCallback(callbackId, null));
	}

	public void registerHideListener(int id) {
		hideListeners.add(id);
	}

	public void registerPauseListener(int id) {
		pauseListeners.add(id);
	}

	public void registerResumeListener(int id) {
		resumeListeners.add(id);
	}

	@MethodAccessibleUnlicensed
	public void registerShowListener(int id) {
		showListeners.add(id);
	}

	@MethodRunOnUIThread
	public void show(int id) {
		App app = appManager.getByInstanceId(id);

		if (app != null)
			appManager.show(app);
	}

	public void unregisterHideListener(int id) {
		// Removing an id that was never registered leaves the set unchanged. The int is boxed to
		// an Integer, so it matches what add stored.
		hideListeners.remove(id);
	}

	public void unregisterPauseListener(int id) {
		pauseListeners.remove(id);
	}

	public void unregisterResumeListener(int id) {
		resumeListeners.remove(id);
	}

	@MethodAccessibleUnlicensed
	public void unregisterShowListener(int id) {
		showListeners.remove(id);
	}

	/**
	 * Snapshot of the manifest's values taken at construction. A null icon URI becomes an empty
	 * string, while baseUri is turned into a string without a null check.
	 */
	public static class Manifest {

		public final String guid;
		public final String name;
		public final String title;
		public final String description;
		public final String stringTablePath;
		public final String iconUrl;
		public final String[] modes;
		public final String baseUri;
		public final int order;
		public final boolean nonImmersive;
		public final String iconScales;
		public final String visibility;
		public final JSONObject hints;

		public Manifest(AppManifest manifest) {
			guid = manifest.getGuid();
			name = manifest.getName();
			title = manifest.getTitle();
			description = manifest.getDescription();
			stringTablePath = manifest.getStringTablePath();
			Uri i = manifest.getIconUri();
			iconUrl = i != null ? i.toString() : "";
			modes = manifest.getModes();
			baseUri = manifest.getBaseUri().toString();
			order = manifest.getOrder();
			nonImmersive = manifest.getNonImmersive();
			iconScales = manifest.getIconScales();
			visibility = manifest.getVisibility();
			hints = manifest.getHints();
		}
	}

	/**
	 * Fires for a change to any app, not just the current one, and passes the changed app's
	 * instance id as the extra callback argument.
	 */
	class AppShowedListener implements AppManager.AppListener {
		@Override
		public void onChanged(App app) {
			for (int listener : showListeners)
				objectModel.sendCallback(listener, null, app.getId());
		}
	}

	/**
	 * Same pattern as AppShowedListener, driven by resumeListeners.
	 */
	class AppResumedListener implements AppManager.AppListener {
		@Override
		public void onChanged(App app) {
			for (int listener : resumeListeners)
				objectModel.sendCallback(listener, null, app.getId());
		}
	}

	/**
	 * Same pattern as AppShowedListener, driven by pauseListeners.
	 */
	class AppPausedListener implements AppManager.AppListener {
		@Override
		public void onChanged(App app) {
			for (int listener : pauseListeners)
				objectModel.sendCallback(listener, null, app.getId());
		}
	}

	/**
	 * Same pattern as AppShowedListener, driven by hideListeners.
	 */
	class AppHiddenListener implements AppManager.AppListener {
		@Override
		public void onChanged(App app) {
			for (int listener : hideListeners)
				objectModel.sendCallback(listener, null, app.getId());
		}
	}
}

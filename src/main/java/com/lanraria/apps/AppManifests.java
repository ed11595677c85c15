/*
 * Loads app manifests once, on the first lookup. They come from an external files folder when
 * settings allow it, then from the bundled assets folder "apps", where each subfolder holds an
 * app.manifest JSON file. Each parsed manifest goes into a map keyed by guid and into an array
 * kept sorted by name. Both lookups share one lock, so the load runs a single time. External
 * manifests are entered first and keep a guid when an asset manifest repeats it, and the external
 * folder is read only if the settings flag is already true when that first lookup runs.
 */
package com.lanraria.apps;

import arrays.ArrayUtils;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import app.fenbevio.util.StorageLocations;

import com.google.inject.Inject;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManifests {

	private final AssetManager assetManager;
	private final Context context;
	private final Uri assetUri;
	private final Object appInfosSyncRoot = new Object();
	/**
	 * Null until the first lookup; once non-null it marks that loading has run, even if nothing
	 * was found.
	 */
	private HashMap<String, AppManifest> appManifestsByGuid;
	/**
	 * Holds every parsed manifest, including ones whose guid was already taken, sorted by name so
	 * findByName can binary-search it.
	 */
	private AppManifest[] appManifestsByName = new AppManifest[0];
	/**
	 * Written only by the settings listener; a lookup made while it is still false skips external
	 * storage for good, since loading never reruns.
	 */
	private boolean allowExternalApps = false;

	@Inject
	public AppManifests(AssetManager assetManager,
						Configurations configurations,
						Context context) {
		this.assetManager = assetManager;
		this.context = context;
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("file");
		builder.encodedAuthority("");
		builder.appendEncodedPath("android_asset");
		assetUri = builder.build();
		// The listener may fire later; onError leaves external apps disabled.
		configurations.getSettings(new Configurations.ConfigurationListener() {
			@Override
			public void onLoaded(Settings data) {
				allowExternalApps = data.getSecurity().getAllowExternalApps();
			}

			@Override
			public void onError(Exception e) {
			}
		});
	}

	/**
	 * Lazily fills both collections under the shared lock; external storage is read before assets
	 * so its manifests win guid clashes.
	 */
	private HashMap<String, AppManifest> getAppManifestsByGuid() {
		synchronized (appInfosSyncRoot) {
			if (appManifestsByGuid == null) {
				appManifestsByGuid = new HashMap<>();
				readSdcard();
				read();
			}
			return appManifestsByGuid;
		}
	}

	/**
	 * Same lazy load as getAppManifestsByGuid; whichever runs first fills both collections.
	 */
	private AppManifest[] getAppManifestsSortedByName() {
		synchronized (appInfosSyncRoot) {
			if (appManifestsByGuid == null) {
				appManifestsByGuid = new HashMap<>();
				readSdcard();
				read();
			}

			return appManifestsByName;
		}
	}

	/**
	 * Parses baseFolder/item/app.manifest for each item, reading through the asset manager or the
	 * file system per isAssetFolder. Items whose manifest can't be read or parsed are logged and
	 * skipped. A manifest whose guid is already in the map is logged and kept out of the map but
	 * stays in the returned list.
	 */
	private List<AppManifest> getAppManifests(File baseFolder, String[] filesAndFolders, boolean isAssetFolder) {
		List<AppManifest> appManifests = new ArrayList<>(filesAndFolders.length);
		// Declared outside the loop so the catch blocks can log the path that failed.
		File manifestPath = null;
		for (String item: filesAndFolders) {
			try {
				File folder = new File(baseFolder, item);
				manifestPath = new File(folder, "app.manifest");
				Uri baseUri;
				String strManifest;
				if (isAssetFolder) {
					strManifest = readAssetFileToString(manifestPath, "UTF-8");
					baseUri = Uri.withAppendedPath(assetUri, folder.getPath());
				} else {
					strManifest = readFileToString(manifestPath, "UTF-8");
					baseUri = Uri.fromFile(folder);
				}
				JSONObject info = new JSONObject(strManifest);
				AppManifest manifest = parseManifest(baseUri, info);
				appManifests.add(manifest);
				if (appManifestsByGuid.containsKey(manifest.getGuid())) {
					Log.e("AppManifests", "App with same ID exists: " + manifest.getGuid());
					continue;
				}
				appManifestsByGuid.put(manifest.getGuid(), manifest);
			} catch (IOException e) {
				Log.e("AppManifests", "Could not read manifest: " + manifestPath, e);
			} catch (JSONException e) {
				Log.e("AppManifests", "Could not read manifest:" + manifestPath, e);
			}
		}
		return appManifests;
	}

	/**
	 * name, guid, version and startupUrl are required: getString throws JSONException when one is
	 * missing, and getAppManifests then drops this manifest. Every other key falls back to a
	 * default.
	 */
	private AppManifest parseManifest(Uri baseUri, JSONObject jsonObject) throws JSONException {
		AppManifest manifest = new AppManifest();
		String baseUrl = jsonObject.optString("baseUrl");
		// A non-empty baseUrl in the manifest replaces the folder-derived Uri.
		if (baseUrl.length() == 0) {
			manifest.baseUri = baseUri;
		} else {
			manifest.baseUri = Uri.parse(baseUrl);
		}
		manifest.name = jsonObject.getString("name");
		manifest.guid = jsonObject.getString("guid");
		manifest.version = jsonObject.getString("version");
		manifest.startupUrl = jsonObject.getString("startupUrl");
		manifest.configUrl = jsonObject.optString("configUrl");
		manifest.stringTablePath = jsonObject.optString("stringTablePath");
		manifest.titleString = jsonObject.optString("titleString");
		manifest.descriptionString = jsonObject.optString("descriptionString");
		manifest.iconUrl = jsonObject.optString("iconUrl");
		manifest.order = jsonObject.optInt("order", Integer.MAX_VALUE);
		manifest.nonImmersive = jsonObject.optBoolean("nonImmersive");
		manifest.engine = jsonObject.optString("engine", "default");
		manifest.iconScales = jsonObject.optString("iconScales");
		manifest.visibility = jsonObject.optString("visibility");
		manifest.hints = jsonObject.optJSONObject("hints");
		manifest.browser = jsonObject.optBoolean("isBrowser");
		manifest.overlay = jsonObject.optBoolean("hasSystemOverlay");
		// "modes" and "permissions" are optional; a missing entry yields an empty array
		JSONArray modes = jsonObject.optJSONArray("modes");
		manifest.modes = new String[modes == null ? 0 : modes.length()];
		for (int i = 0; i < manifest.modes.length; i++) {
			manifest.modes[i] = modes.getString(i);
		}
		JSONArray permissions = jsonObject.optJSONArray("permissions");
		manifest.permissions = new String[permissions == null ? 0 : permissions.length()];
		for (int i = 0; i < manifest.permissions.length; i++) {
			manifest.permissions[i] = permissions.getString(i);
		}
		return manifest;
	}

	/**
	 * Lists the asset folder apps, parses each subfolder, appends the results to whatever external
	 * storage already contributed and re-sorts by name. A listing failure is logged and leaves the
	 * array as it was.
	 */
	private void read() {
		File startFolder = new File("apps");
		try {
			String[] filesAndFolders = assetManager.list(startFolder.getPath());
			List<AppManifest> appManifests = getAppManifests(startFolder, filesAndFolders, true);
			appManifestsByName = ArrayUtils.concat(appManifestsByName, appManifests.toArray(new AppManifest[0]));
			Arrays.sort(appManifestsByName, new AppManifestByNameComparator());
		} catch (IOException e) {
			Log.e("AppManifests", "Could not read manifests.", e);
		}
	}

	private String readAssetFileToString(File file, String encoding) throws IOException {
		return readFileToString(assetManager.open(file.getPath()), encoding);
	}

	private String readFileToString(File file, String encoding) throws IOException {
		return readFileToString(new FileInputStream(file), encoding);
	}

	/**
	 * Returns without reading when external apps are disallowed, the storage folder is
	 * unavailable, or it can't be listed.
	 */
	private void readSdcard() {
		if (!this.allowExternalApps) {
			return;
		}
		File startFolder = StorageLocations.getFilesDir(context, "apps");
		if (startFolder == null) {
			return;
		}
		String[] filesAndFolders = startFolder.list();
		if (filesAndFolders == null) {
			return;
		}
		List<AppManifest> appManifests = getAppManifests(startFolder, filesAndFolders, false);
		appManifestsByName = ArrayUtils.concat(appManifestsByName, appManifests.toArray(new AppManifest[0]));
		Arrays.sort(appManifestsByName, new AppManifestByNameComparator());
	}

	/**
	 * Triggers the first load if needed; returns null for an unknown guid.
	 */
	public AppManifest getByGuid(String guid) {
		HashMap<String, AppManifest> appInfos = getAppManifestsByGuid();
		if (appInfos.containsKey(guid)) {
			return appInfos.get(guid);
		}
		return null;
	}

	/**
	 * Builds a probe manifest carrying only the name and binary-searches the name-sorted array
	 * with the same comparator. When names repeat, any one match may come back; a miss returns
	 * null.
	 */
	public AppManifest findByName(String name) {
		AppManifest[] appInfos =  getAppManifestsSortedByName();
		AppManifest searchItem = new AppManifest();
		searchItem.name = name;
		int searchResult = Arrays.binarySearch(appInfos, searchItem, new AppManifestByNameComparator());
		if (searchResult >= 0) {
			return appInfos[searchResult];
		}
		return null;
	}

	/**
	 * Returns a new list of the map's values, so changing it leaves the map untouched; manifests
	 * kept out of the map as guid duplicates aren't included.
	 */
	public Iterable<AppManifest> getAll() {
		Collection<AppManifest> values = getAppManifestsByGuid().values();
		List<AppManifest> result = new ArrayList<>(appManifestsByGuid.size());
		result.addAll(values);
		return result;
	}

	/**
	 * Reads text line by line and ends every line with '\n', so "a\r\nb" becomes "a\nb\n". The
	 * finally block closes only the outermost wrapper that was built, which closes the stream
	 * beneath it; if a wrapper's constructor threw, for example on an unknown encoding, the
	 * innermost open one is closed instead.
	 */
	private String readFileToString(InputStream inputStream, String encoding) throws IOException {
		InputStreamReader streamReader = null;
		BufferedReader reader = null;
		try {
			streamReader = new InputStreamReader(inputStream, encoding);
			reader = new BufferedReader(streamReader);
			StringBuilder result = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				result.append(line).append('\n');
				line = reader.readLine();
			}
			return result.toString();
		} finally {
			if (reader == null) {
				if (streamReader == null) {
					if (inputStream != null) {
						inputStream.close();
					}
				} else {
					streamReader.close();
				}
			} else {
				reader.close();
			}
		}
	}

	/**
	 * Orders by name with case-sensitive String.compareTo; a manifest with a null name would throw
	 * here.
	 */
	private static class AppManifestByNameComparator implements Comparator<AppManifest> {
		@Override
		public int compare(AppManifest a, AppManifest b) {
			return a.name.compareTo(b.name);
		}
	}
}

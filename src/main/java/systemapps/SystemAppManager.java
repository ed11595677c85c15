/*
 * Lists, launches, shows, hides and closes other installed apps, limited where required to the
 * package names in the security settings' allowed list. Installed packages pass through
 * findLaunchableApp, which filters out this app, home apps and unresolvable launch intents, caches
 * PNG icons on disk and reuses one AppEntry per package from appEntriesByPackage, so listeners
 * attached to an entry keep receiving hide, show and close events. Launches go through
 * startWithLockTask, which enables lock task mode when running as device owner on Android P or
 * later. The allowed list starts empty and is replaced whenever settings load, in the constructor
 * and in refresh.
 */
package systemapps;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.google.inject.Inject;
import com.lanraria.apps.AppManager;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.Settings;
import com.lanraria.core.DeviceAdminManager;
import com.lanraria.objectmodel.system.android.Broadcast;
import com.lanraria.util.Log;

import app.fenbevio.util.StorageLocations;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemAppManager {

	private final Context context;
	private final PackageManager packageManager;
	private final ActivityManager activityManager;
	private final AppManager appManager;
	/**
	 * Consulted only for isDeviceOwner, which decides whether launches request lock task mode.
	 */
	private final DeviceAdminManager lockTaskPolicy;
	private final Configurations configurations;
	private final Log log;
	/**
	 * Package names that may be launched and that closeSystemApps kills; swapped for the settings
	 * list on each successful load, while load errors leave the previous list in place.
	 */
	private List<String> allowedApps;
	/**
	 * One entry per package name, created on first lookup and then updated in place, so callers
	 * holding an entry see refreshed labels and icon URLs and keep their listeners.
	 */
	private final Map<String, AppEntry> appEntriesByPackage = new HashMap<>();

    @Inject
	public SystemAppManager(final Context context,
                            PackageManager packageManager,
                            ActivityManager activityManager,
                            Configurations configurationPersistence,
                            AppManager appManager,
                            Log log, DeviceAdminManager lockTaskPolicy) {
		this.context = context;
		this.packageManager = packageManager;
		this.activityManager = activityManager;
		this.appManager = appManager;
		this.allowedApps = new ArrayList<String>();
		this.log = log;
		this.lockTaskPolicy = lockTaskPolicy;
		this.configurations = configurationPersistence;

		// Until onLoaded runs, every allowed-app check sees the empty list assigned above.
		configurationPersistence.getSettings(new Configurations.ConfigurationListener() {
			@Override
			public void onLoaded(Settings settings) {
				allowedApps = settings.getSecurity().getAllowedApps();
			}

			@Override
			public void onError(Exception ex) {
			}
		});
	}

	/**
	 * Returns a BitmapDrawable's own bitmap; any other drawable is drawn into a new ARGB bitmap at
	 * its intrinsic width and height, with bounds set to fill it.
	 */
	private Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable)drawable).getBitmap();
		}

		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Returns the cached, updated AppEntry for a package with a resolvable, non-home launch intent
	 * and, when label is non-null, a loaded label equal to it; otherwise null. Missing icon files
	 * are written as a side effect.
	 */
	private AppEntry findLaunchableApp(String packageName, String label) {
		if (packageName.equals(context.getPackageName())) {
			return null;
		}

		Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
		if (launchIntent == null || launchIntent.hasCategory(Intent.CATEGORY_HOME)) {
			return null;
		}

		ResolveInfo info = packageManager.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (info == null) {
			return null;
		}

		String infoLabel = info.loadLabel(packageManager).toString();
		// Label matching is exact and case-sensitive; a null label disables the filter.
		if (label != null && !infoLabel.equals(label)) {
			return null;
		}

		// Icons are cached as <package>.png in the icons directory and in its large subdirectory.
		File iconsPath = StorageLocations.getFilesDir(context, "icons");
		File largeIconsPath = new File(iconsPath, "large");

		File iconFile = new File(iconsPath, packageName + ".png");
		File largeIconFile = new File(largeIconsPath, packageName + ".png");

		if (!iconsPath.exists()) {
			iconsPath.mkdirs();
		}

		if (!largeIconsPath.exists()) {
			largeIconsPath.mkdirs();
		}

		// Zero means no icon resource id is available, so the fallback branch below uses loadIcon
		// instead.
		int iconResource = info.getIconResource();
		if (iconResource != 0) {
			Resources resources;
			try {
				// Failure to load the package's resources drops the whole entry, not just its
				// icon.
				resources = packageManager.getResourcesForActivity(launchIntent.getComponent());
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}

			DisplayMetrics metrics = resources.getDisplayMetrics();

			// Existing files are kept, so a cached icon is not rewritten on later lookups.
			if (!iconFile.exists()) {
				saveIcon(resources.getDrawableForDensity(iconResource, metrics.densityDpi), iconFile);
			}

			if (!largeIconFile.exists()) {
				// The large icon is the same resource requested at twice the density, for example
				// 480 dpi on a 240 dpi display.
				saveIcon(resources.getDrawableForDensity(iconResource, metrics.densityDpi * 2), largeIconFile);
			}

		} else if (!iconFile.exists()) {
			// Without a resource id only the normal icon is written; the large URL below then
			// points at this same file.
			saveIcon(info.loadIcon(packageManager), iconFile);
		}

		// Reusing the cached instance keeps listeners registered on earlier lookups.
		AppEntry appEntry = appEntriesByPackage.computeIfAbsent(packageName, name -> new AppEntry());
		appEntry.packageName = packageName;
		appEntry.label = infoLabel;
		File largeUrlFile = iconResource != 0 ? largeIconFile : iconFile;
		// An empty string marks an icon whose file is absent, for example after saveIcon failed
		// and deleted it.
		appEntry.iconUrl = iconFile.exists() ? "file://" + iconFile : "";
		appEntry.largeIconUrl = largeUrlFile.exists() ? "file://" + largeUrlFile : "";

		return appEntry;
	}

	/**
	 * Applies the same checks as findLaunchableApp but throws UnsupportedOperationException
	 * instead of returning null, and does no icon or label work.
	 */
	private Intent getLaunchIntent(AppEntry appEntry) {
		if (appEntry.packageName.equals(context.getPackageName())) {
			throw new UnsupportedOperationException("cannot launch LanraRia as a system app");
		}

		Intent launchIntent = packageManager.getLaunchIntentForPackage(appEntry.packageName);
		if (launchIntent == null || launchIntent.hasCategory(Intent.CATEGORY_HOME)) {
			throw new UnsupportedOperationException("cannot launch home app as a system app");
		}

		ResolveInfo info = packageManager.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (info == null) {
			throw new UnsupportedOperationException("could not resolve activity for package " + appEntry.packageName);
		}

		return launchIntent;
	}

	/**
	 * Device owners on Android P and later start the activity with lock task enabled in its
	 * ActivityOptions; otherwise it is a plain start.
	 */
	private void startWithLockTask(Intent intent, String packageName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && lockTaskPolicy.isDeviceOwner()) {
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLockTaskEnabled(true);
            this.context.startActivity(intent, options.toBundle());
		} else {
            this.context.startActivity(intent);
        }
    }

	/**
	 * Encodes the drawable as PNG in memory, then writes the bytes; on IOException the partial
	 * file is deleted so the next findLaunchableApp finds it missing and tries again. The quality
	 * value has no effect on lossless PNG.
	 */
	private void saveIcon(Drawable drawable, File iconFile) {
		Bitmap bitmap = toBitmap(drawable);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

		try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(iconFile))) {
			fos.write(bos.toByteArray());
		} catch (IOException e) {
			log.warn("LanraRia", 1000, "System app icon could not be saved: '" + iconFile + "': " + e);
			iconFile.delete();
		}
	}

	/**
	 * True when at least one activity matching the intent under MATCH_DEFAULT_ONLY belongs to an
	 * allowed package; no matches gives false.
	 */
	public boolean hasAllowedActivity(Intent intent) {
		List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : infos) {
			if (allowedApps.contains(info.activityInfo.packageName)) {
                                return true;
                              }
		}
		return false;
	}

	/**
	 * Builds the same VIEW intent as launchAllowedUri, so the answer predicts whether that call
	 * would launch anything; the two must stay in step.
	 */
	public boolean isAllowedUri(Uri uri, String mimeType) {
		if (allowedApps == null) {
			throw new IllegalStateException("allowed aps not available");
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		// Without a MIME type, matching relies on the URI alone.
		if (mimeType == null) {
			i.setData(uri);
		} else {
			i.setDataAndType(uri, mimeType);
		}

		return hasAllowedActivity(i);
	}

	/**
	 * Hides the app, then kills its background processes, retrying until none of its processes
	 * remain or one second of uptime passes.
	 */
	public void closeApp(AppEntry appEntry) {
		long deadline = SystemClock.uptimeMillis() + 1000;
		// Both sets hold package names taken from pkgList, not process names.
		Set<String> attemptedProcesses = new HashSet<String>();
		Set<String> failedProcesses = new HashSet<String>();

        // keep retrying for up to one second while matching processes are still alive
        boolean tryKill;
        do {
            // Each pass hides the app again, moving another task in front of it, so a foreground
            // process can drop to background and become killable on a later pass.
            hideApp(appEntry);

            failedProcesses.clear();
            tryKill = false;

            List<ActivityManager.RunningAppProcessInfo> procs = activityManager.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                for (String pkg : proc.pkgList) {
                    if (pkg.equals(appEntry.getPackageName())) {
                        // A foreground process cannot be killed here; it only forces another pass.
                        if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            failedProcesses.add(pkg);
                            tryKill = true;
                        }

                        // Larger importance values mean less important, so this covers background
                        // and lower; values between foreground and background, such as visible,
                        // cause neither a kill nor a retry.
                        if (proc.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                            activityManager.killBackgroundProcesses(pkg);
                            // Counted as failed until a pass no longer finds it: a process killed
                            // on pass one and gone on pass two ends the loop with the package
                            // still in attemptedProcesses.
                            failedProcesses.add(pkg);
                            attemptedProcesses.add(pkg);
                            tryKill = true;
                        }
                    }
                }
            }

        } while (tryKill && SystemClock.uptimeMillis() < deadline);

		// tryKill still set means the deadline ended the loop; packages seen on that last pass are
		// logged and not reported as closed.
		if (tryKill) {
			for (String processName : failedProcesses) {
				log.warn("LanraRia", 1000, "System app could not be closed: '" + processName);
			}

			attemptedProcesses.removeAll(failedProcesses);
		}

		for (String processName : attemptedProcesses) {
			log.info("LanraRia", 1000, "System app closed: '" + processName);

			// Close listeners fire only if the package still resolves as launchable; findAppEntry
			// returns the same cached instance those listeners were added to.
			AppEntry appEntryFromHelper = findAppEntry(processName);
			if (appEntryFromHelper != null) {
				AppEntry.notifyClosed(appEntryFromHelper);
			}
		}
	}

	/**
	 * Same retry scheme as closeApp, applied to every allowed package, bringing this app to the
	 * front on each pass instead of hiding one app.
	 */
	public void closeSystemApps() {
		long deadline = SystemClock.uptimeMillis() + 1000;
		Set<String> closedProcesses = new HashSet<String>();
		Set<String> failedProcesses = new HashSet<String>();

        // keep retrying for up to one second while allowed apps are still alive
        boolean tryKill;
        do {
            appManager.moveToFront();

            failedProcesses.clear();
            tryKill = false;

            List<ActivityManager.RunningAppProcessInfo> procs = activityManager.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                for (String pkg : proc.pkgList) {
                    if (allowedApps.contains(pkg)) {
                        if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            failedProcesses.add(pkg);
                            tryKill = true;
                        }

                        if (proc.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                            activityManager.killBackgroundProcesses(pkg);
                            failedProcesses.add(pkg);
                            closedProcesses.add(pkg);
                            tryKill = true;
                        }
                    }
                }
            }

        } while (tryKill && SystemClock.uptimeMillis() < deadline);

		// Packages still alive at the deadline are excluded from the closed set.
		if (tryKill) {
			for (String processName : failedProcesses) {
				log.warn("LanraRia", 1000, "System app could not be closed: '" + processName);
			}

			closedProcesses.removeAll(failedProcesses);
		}

		for (String processName : closedProcesses) {
			log.info("LanraRia", 1000, "System app closed: '" + processName);

			AppEntry appEntryFromHelper = findAppEntry(processName);
			if (appEntryFromHelper != null) {
				AppEntry.notifyClosed(appEntryFromHelper);
			}
		}
	}

	/**
	 * Reloads the allowed apps from the current settings.
	 */
	public void refresh() {
		configurations.getSettings(new Configurations.ConfigurationListener() {
			@Override
			public void onLoaded(Settings settings) {
				allowedApps = settings.getSecurity().getAllowedApps();
			}

			@Override
			public void onError(Exception ex) {
			}
		});
	}

	/**
	 * Returns launchable apps whose label equals label exactly, in installed-app order; a null
	 * label returns every launchable app.
	 */
	public Iterable<AppEntry> findAppEntries(String label) {
		List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(0);
		List<AppEntry> appEntries = new ArrayList<AppEntry>(installedApps.size());
		for (int i = 0; i < installedApps.size(); i++) {
			AppEntry appEntry = findLaunchableApp(installedApps.get(i).packageName, label);
			if (appEntry != null) {
				appEntries.add(appEntry);
			}
		}
		return appEntries;
	}

	/**
	 * Every launchable app, sorted by String.compareTo on labels, which is case-sensitive, so
	 * "Zebra" sorts before "apple".
	 */
	public Iterable<AppEntry> getLaunchableApps() {
		List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(0);
		List<AppEntry> appEntries = new ArrayList<AppEntry>(installedApps.size());
		for (int i = 0; i < installedApps.size(); i++) {
			AppEntry appEntry = findLaunchableApp(installedApps.get(i).packageName, null);
			if (appEntry != null) {
				appEntries.add(appEntry);
			}
		}

		Collections.sort(appEntries, (appEntry, otherAppEntry) -> appEntry.label.compareTo(otherAppEntry.label));

        return appEntries;
	}

	/**
	 * Null for this app, home apps or packages without a resolvable launch intent; also refreshes
	 * the cached entry and icons.
	 */
	public AppEntry findAppEntry(String packageName) {
		return findLaunchableApp(packageName, null);
	}

	/**
	 * Runs hide listeners before any task moves, then brings to front the first task in
	 * getRunningTasks whose base activity is from another package; if none is, nothing moves.
	 */
	public void hideApp(AppEntry appEntry) {
		log.info("LanraRia", 1000, "System app hidden: '" + appEntry.getPackageName());

		AppEntry.notifyHidden(appEntry);

		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (!task.baseActivity.getPackageName().equals(appEntry.packageName)) {
				activityManager.moveTaskToFront(task.id, 0);
				break;
			}
		}
	}

	/**
	 * Throws UnsupportedOperationException through getLaunchIntent for excluded packages.
	 */
	public void launchApp(AppEntry appEntry, JSONObject options) {
		Intent launchIntent = getLaunchIntent(appEntry);
		try {
			// A malformed options object is ignored and the launch goes ahead with whatever
			// options were applied before the error.
			Broadcast.applyIntentOptions(launchIntent, options);
		} catch (JSONException e) {
		}

		// NEW_TASK with MULTIPLE_TASK starts a fresh task even if the app already has one, unlike
		// showApp.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		startWithLockTask(launchIntent, appEntry.getPackageName());

		log.info("LanraRia", 1000, "System app launched: " + appEntry.getPackageName());
	}

	/**
	 * Starts the first allowed activity in query order and logs it; if none is allowed, nothing is
	 * launched or reported. The passed intent is modified.
	 */
	public void launchAllowedIntent(Intent i) {
		List<ResolveInfo> infos = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : infos) {
			if (allowedApps.contains(info.activityInfo.packageName)) {
				// An explicit component keeps the system from choosing a different, disallowed
				// handler or showing a chooser.
				i.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
				startWithLockTask(i, info.activityInfo.packageName);

				log.info("LanraRia", 1000, "System app launched: '" + info.activityInfo.packageName);
				return;
			}
		}
	}

	public void launchAllowedUri(Uri uri, String mimeType) {
		// A null allowed list fails here before any intent is built.
		if (allowedApps == null) {
			throw new IllegalStateException("allowed aps not available");
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		if (mimeType == null) {
			i.setData(uri);
		} else {
			i.setDataAndType(uri, mimeType);
		}

		launchAllowedIntent(i);
	}

	/**
	 * NEW_TASK alone lets an existing task of the app come forward instead of creating another;
	 * show listeners run after the start call returns.
	 */
	public void showApp(AppEntry appEntry) {
		Intent launchIntent = getLaunchIntent(appEntry);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startWithLockTask(launchIntent, appEntry.getPackageName());

		log.info("LanraRia", 1000, "System app showed: '" + appEntry.getPackageName());
		AppEntry.notifyShown(appEntry);
	}

	/**
	 * Mutable snapshot of one launchable app plus its listener lists; entries are created and
	 * their fields filled only by findLaunchableApp.
	 */
	public class AppEntry {

		Collection<Runnable> closeListeners;
		Collection<Runnable> showListeners;
		Collection<Runnable> hideListeners;

		String packageName;
		String label;
		String iconUrl;
		String largeIconUrl;

		AppEntry() {
			closeListeners = new ArrayList<>();
			showListeners = new ArrayList<>();
			hideListeners = new ArrayList<>();
		}

		/**
		 * Package-level entry points the manager uses to fire each kind of listener.
		 */
		static void notifyHidden(AppEntry appEntry) {
			appEntry.runHideListeners();
		}

		static void notifyClosed(AppEntry appEntry) {
			appEntry.runCloseListeners();
		}

		static void notifyShown(AppEntry appEntry) {
			appEntry.runShowListeners();
		}

		/**
		 * Listeners run synchronously in the order added; adding or removing one of the same kind
		 * from inside a listener makes the ArrayList iterator throw
		 * ConcurrentModificationException.
		 */
		private void runHideListeners() {
            for (Runnable hideListener : hideListeners) {
                hideListener.run();
            }
		}

		private void runCloseListeners() {
            for (Runnable closeListener : closeListeners) {
                closeListener.run();
            }
		}

		private void runShowListeners() {
            for (Runnable showListener : showListeners) {
                showListener.run();
            }
		}

		/**
		 * The same Runnable may be added twice and then runs twice.
		 */
		public void addHideListener(Runnable listener) {
			hideListeners.add(listener);
		}

		public void addCloseListener(Runnable listener) {
			closeListeners.add(listener);
		}

		public void addShowListener(Runnable listener) {
			showListeners.add(listener);
		}

		public String getLabel() {
			return label;
		}

		public String getIconUrl() {
			return this.iconUrl;
		}

		public String getLargeIconUrl() {
			return this.largeIconUrl;
		}

		public String getPackageName() {
			return this.packageName;
		}

		/**
		 * Removes one occurrence, matched by equals.
		 */
		public void removeHideListener(Runnable listener) {
			hideListeners.remove(listener);
		}

		public void removeCloseListener(Runnable listener) {
			closeListeners.remove(listener);
		}

		public void removeShowListener(Runnable listener) {
			showListeners.remove(listener);
		}
	}

}

/*
 * Holds the watchdog's tunable values and its package allow-lists, filled from Settings and a JSON
 * configuration by applySettings. The constructor runs applySettings once, and it can be called
 * again to reload. A value whose getter throws keeps its current value. Several getters clamp the
 * stored numbers to minimums before returning them. The allow-list checks compare package names
 * against the arrays built at the end of applySettings. isWatchdogRequired is static and needs no
 * instance.
 */
package com.lanraria.watchdog;

import android.content.Context;
import android.util.Log;

import com.lanraria.configuration.JsonConfigurations;
import com.lanraria.configuration.data.EditHardwareConfiguration;
import com.lanraria.configuration.data.Orientation;
import com.lanraria.configuration.data.Settings;
import com.lanraria.configuration.data.WatchDog;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchdogConfig {

    private int orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Defaults that stay until applySettings overwrites them; the interval and periods are in
     * milliseconds, going by the 15 s floor in getMaxLastPongAge.
     */
    private int pingInterval = 2000;
    private int maxLastPongAge = 30000;
    private int connectionGracePeriod = 45000;
    private int applicationGracePeriod = 60000;
    /**
     * Compared directly with available memory in WatchdogMemoryComponent; with 0 that test passes
     * whenever any memory is free.
     */
    private long memoryThresholdAbsolute = 0L;
    /**
     * Percent of the baseline that may be in use: 90 triggers once free memory drops to 10% of the
     * baseline or below.
     */
    private int memoryThresholdRelative = 90;
    private boolean enableWlan = false;
    private boolean collapseStatusBar = true;

    /**
     * Both arrays are replaced wholesale at the end of applySettings and scanned by
     * containsPackage; the hardware list only counts when a caller passes hardware = true.
     */
    private String[] allowedPackages;
    private String[] hardwareAllowedPackages;

    final Context context;

    public static boolean hasUsageStatsPermission(Context context) {
        return ForegroundGuard.hasUsageStatsPermission(context);
    }

    public WatchdogConfig(Context context, Settings settings, JsonConfigurations configurations) {
        this.context = context;
        applySettings(settings, configurations);
    }

    private int getPingInterval() {
        return pingInterval;
    }

    public int getApplicationGracePeriod() {
        // Floor of 30 s: a configured 10000 still yields 30000.
        return Math.max(applicationGracePeriod, 30000);
    }


    public boolean isCollapseStatusBar() {
        return collapseStatusBar;
    }

    public boolean isEnableWlan() {
        return enableWlan;
    }

    public int getMaxLastPongAge() {
        // Also never less than twice the ping interval; e.g. an age of 5000 with an interval of
        // 10000 gives max(15000, 20000) = 20000.
        return Math.max(Math.max(maxLastPongAge, 15000), getPingInterval() * 2); // At least 15 s
    }

    public long getMemoryThresholdAbsolute() {
        return memoryThresholdAbsolute;
    }

    public int getMemoryThresholdRelative() {
        return memoryThresholdRelative;
    }

    public boolean isAllowedPackage(String packageName, boolean hardware) {
        // The general list applies to every caller; the hardware list is added only when hardware
        // is true.
        return (hardware && containsPackage(packageName, hardwareAllowedPackages)) || containsPackage(packageName, allowedPackages);
    }

    /**
     * Returns on the first match. Every name is tried against the general list before any is tried
     * against the hardware list.
     */
    public boolean isAnyPackageAllowed(String[] packageNames, boolean hardware) {
        String[] packages = this.allowedPackages;
        for (String packageName : packageNames) {
            if (containsPackage(packageName, packages))
                return true;
        }

        if (hardware) {
            packages = this.hardwareAllowedPackages;
            for (String packageName : packageNames) {
                if (containsPackage(packageName, packages))
                    return true;
            }
        }

        return false;
    }

    private boolean containsPackage(String packageName, String[] allowedPackages) {
        // A null name never matches, which keeps equals from being called on null.
        if (packageName == null)
            return false;

        // Linear scan; the arrays come from sets, so each name appears at most once.
        for (String allowedPackage : allowedPackages) {
            if (packageName.equals(allowedPackage))
                return true;
        }
        return false;
    }

    private void loadAllowedApps(JsonConfigurations configurations, Set<String> set) {
        // A missing file, a missing data object or a missing apps array each leave the set
        // unchanged.
        JSONObject json = configurations.getConfig("__allowedApps.json", true);
        if (json == null)
            return;

        json = json.optJSONObject("data");
        if (json == null)
            return;

        JSONArray array = json.optJSONArray("apps");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String packageName = array.optString(i);
                // Blank entries are skipped so that an empty string never enters the allow-list.
                if (!Objects.equals(packageName, ""))
                    set.add(packageName);
            }
        }
    }

    /**
     * True only when the lock screen is not disabled and NFC is off, and either hasUsageStatsPermission is
     * false or the allowed-app list is empty.
     */
    public static boolean isWatchdogRequired(Context context, Settings settings) {
        // Example: with the permission held and three allowed apps, the outer test fails and false
        // is returned without reading the lock-screen or NFC flags.
        if (!hasUsageStatsPermission(context) || settings.getSecurity().getAllowedApps().size() == 0) {
            if (!settings.getSecurity().getDisableLockScreen()  && !settings.getSystem().getNfc())
                return true;
        }

        return false;
    }

    public void applySettings(Settings settings, JsonConfigurations configurations) {
        Orientation orientation = settings.getSystem().getOrientation();
        // Maps the settings enum onto ActivityInfo orientation constants; any value not listed
        // falls back to unspecified.
        switch (orientation) {
            case PORTRAIT:
                this.orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case REVERSE_PORTRAIT:
                this.orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case LANDSCAPE:
                this.orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case REVERSE_LANDSCAPE:
                this.orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case SENSOR:
                this.orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;
            default:
                this.orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }

        WatchDog watchDog = settings.getSystem().getWatchDog();

        // Each field sits in its own try, so a failing getter leaves only that field at its
        // current value. The long values are narrowed to int, so a value beyond the int range
        // wraps.
        try {
            pingInterval = (int) watchDog.getPingInterval();
        } catch (Exception e) {
        }

        try {
            maxLastPongAge = (int) watchDog.getMaxLastPongAge();
        } catch (Exception e) {
        }

        try {
            connectionGracePeriod = (int) watchDog.getConnectionGracePeriod();
        } catch (Exception e) {
        }

        try {
            applicationGracePeriod = (int) watchDog.getApplicationGracePeriod();
        } catch (Exception e) {
        }

        try {
            memoryThresholdAbsolute = watchDog.getMemoryThresholdAbsolute();
        } catch (Exception e) {
        }

        try {
            memoryThresholdRelative = (int) watchDog.getMemoryThresholdRelative();
        } catch (Exception e) {
        }

        try {
            enableWlan = watchDog.getEnableWlan();
        } catch (Exception e) {
        }

        try {
            collapseStatusBar = watchDog.getCollapseStatusBar();
        } catch (Exception e) {
        }


        // Fresh sets on every call, so a reload drops packages that are no longer configured.
        final Set<String> set = new HashSet<>();
        final Set<String> hardwareSet = new HashSet<>();

        // The app's own package is always allowed, whether or not hasUsageStatsPermission is true.
        set.add(context.getPackageName());

        // Without usage-stats permission only the app itself ends up allowed, and the hardware
        // list stays empty.
        if (hasUsageStatsPermission(context)) {
            if (settings.getPrinting().getEnabled()) {
                // Printing is enabled - allow print spooler
                set.add("com.android.printspooler");
            }

            // Allow android process media package
            if (watchDog.getAllowAndroidProcessMediaPackage())
                set.add("android.process.media");

            // Allow android package
            if (watchDog.getAllowAndroidPackage())
                set.add("android");

            // Allow com.android.systemui package
            if (watchDog.getAllowComAndroidSystemUiPackage())
                set.add("com.android.systemui");

            // Added whenever permission is held, unlike the three flag-controlled packages above.
            set.add("com.google.android.packageinstaller");

            // Apps from the JSON file and from the security settings are merged, and the set drops
            // duplicates.
            loadAllowedApps(configurations, set);
            set.addAll(settings.getSecurity().getAllowedApps());

            EditHardwareConfiguration hardwareConfiguration = settings.getClientSettings().getEditHardwareConfiguration();
            // The hardware list is filled only while hardware editing is enabled in the client
            // settings.
            if (hardwareConfiguration.getEnabled()) {
                hardwareSet.addAll(hardwareConfiguration.getAllowedApps());
            }
        }

        for (String packageName : set) {
            Log.d("whitelist", packageName);
        }


        // HashSet iteration order is unspecified, so the array order varies; containsPackage does
        // not depend on it.
        allowedPackages = set.toArray(new String[0]);
        hardwareAllowedPackages = hardwareSet.toArray(new String[0]);
    }

    /**
     * Percentage of the system's low-memory threshold that WatchdogMemoryComponent checks; always
     * -1, whatever the settings say.
     */
    public int getSystemThresholdPercent() {
        // With -1, the first memory test in WatchdogMemoryComponent compares availMem against
        // threshold * -1 / 100, a value of zero or below.
        return -1;
    }

    public int getOrientation() {
        return orientation;
    }

    public String[] getAllowedPackages() {
        // Returns the internal array itself, not a copy.
        return allowedPackages;
    }
}

/*
 * Keeps disallowed apps out of the foreground. Each run checks the current foreground package
 * against the config, and the login state from the LOGIN and LOGOUT broadcasts is passed with each
 * check. When the check fails, a dimming overlay with an image covers the screen and the autostart
 * intent or home is launched, with quadratic backoff between launches. Once the check has passed
 * 50 runs in a row, the overlay is removed and the backoff reset. Window changes are posted to the
 * handler, and overlayShown tracks the state so each add and remove is posted once per change.
 */
package com.lanraria.watchdog;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanraria.R;
import com.lanraria.core.LauncherController;
import com.lanraria.objectmodel.ui.SystemDialog;
import com.lanraria.util.Log;

import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

import compat.ReceiverRegistrar;

public class ForegroundGuard implements WatchDogTask {
    private final WatchDogService service;
    private final ActivityManager activityManager;
    private final WindowManager windowManager;
    private final WatchdogConfig policy;
    /**
     * Launches made since the last fully allowed state. It sets the delay of min(n*n*50, 5000) ms
     * between launches.
     */
    private int backoffCount = 0;
    private long lastLaunchTime = 0;
    private final LauncherController taskStore;
    private final View overlayView;
    private final WindowManager.LayoutParams overlayParams;
    private boolean overlayShown = false;
    private final Handler handler;
    /**
     * Last disallowed package that was logged, so a package is logged once when it changes instead
     * of on every run. It starts empty.
     */
    private String lastDisallowedPackage = "";
    private boolean loggedIn = false;
    private final BroadcastReceiver loginReceiver;
    private final BroadcastReceiver logoutReceiver;
    /**
     * Consecutive allowed checks, capped at the threshold. Starting at 50 means the guard begins
     * in the allowed state with no overlay.
     */
    int allowedStreak = 50;
    final private Log log;

    ForegroundGuard(WatchDogService service, WatchdogConfig policy, LauncherController taskStore, Log srLogger) {
        Objects.requireNonNull(srLogger, "srLogger");
        this.log = srLogger;
        this.service = service;
        this.policy = policy;
        this.taskStore = taskStore;
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);

        FrameLayout frameLayout = new FrameLayout(service);
        // Alpha 209 of 255 gives a mostly opaque black backdrop behind the centred image.
        frameLayout.setBackgroundColor(Color.argb(209, 0, 0, 0));
        ImageView imageView = new ImageView(service);
        imageView.setImageResource(R.drawable.fenbevio);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER;
        frameLayout.addView(imageView, frameLayoutParams);

        // FLAG_NOT_FOCUSABLE keeps key input with the window underneath; the window type comes
        // from SystemDialog.
        overlayParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                SystemDialog.DIALOG_TYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        overlayView = frameLayout;

        // Bound to the looper of the thread that constructs the guard, so every addView and
        // removeView runs there.
        handler = new Handler();

        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loggedIn = true;
            }
        };

        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loggedIn = false;
            }
        };

        ReceiverRegistrar.registerReceiver(service, loginReceiver, new IntentFilter(WatchDogMarker.ACTION_LOGIN), Context.RECEIVER_NOT_EXPORTED);
        ReceiverRegistrar.registerReceiver(service, logoutReceiver, new IntentFilter(WatchDogMarker.ACTION_LOGOUT), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * True only when the app op is exactly MODE_ALLOWED; MODE_DEFAULT and every other mode count
     * as not granted.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager)
                context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = Objects.requireNonNull(appOps).checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Several processes can be at foreground importance, and one with a package the config accepts
     * is enough.
     */
    private boolean isForegroundAllowed(List<ActivityManager.RunningAppProcessInfo> processes) {
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (policy.isAnyPackageAllowed(process.pkgList, loggedIn)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void hideOverlay() {
        windowManager.removeView(overlayView);
    }

    private void showOverlay() {
        windowManager.addView(overlayView, overlayParams);
    }

    private void detachOverlay() {
        windowManager.removeView(overlayView);
    }

    private void startAllowedTask() {
        log.debug("WatchDog", 0, "Start last allowed task.");
        Intent intent = taskStore.getAutostartIntent();
        if (intent != null) {
            service.startActivity(intent);
            log.debug("WatchDog", 0, "Start LanraRia activity.");
        } else {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(homeIntent);
            log.debug("WatchDog", 0, "Fall back to home.");
        }
    }

    /**
     * With usage access, picks the package whose last use is closest to now among daily stats that
     * have foreground time, queried over the last 1000000 ms. If there are no usable stats, the
     * check counts as allowed. Without usage access it falls back to the running process list,
     * where a null list counts as disallowed.
     */
    private boolean isCurrentAppAllowed() {
        if (hasUsageStatsPermission(service)) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) service.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            List<UsageStats> stats = Objects.requireNonNull(usageStatsManager).queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 1000000, now);
            if (stats != null && stats.size() > 0) {
                TreeMap<Long, UsageStats> mostRecent = new TreeMap<>();
                long now2 = System.currentTimeMillis();
                for (UsageStats usageStats : stats) {
                    long lastUsed = usageStats.getLastTimeUsed();
                    if (usageStats.getTotalTimeInForeground() > 0 && now2 + 1000 >= lastUsed) {
                        // The key is age in ms, so firstKey is the most recent entry. A lastUsed
                        // up to 1 s in the future gives a negative key that sorts first, and equal
                        // ages overwrite each other.
                        mostRecent.put(now2 - lastUsed, usageStats);
                    }
                }
                if (!mostRecent.isEmpty()) {
                    String currentPackage = mostRecent.get(mostRecent.firstKey()).getPackageName();
                    if (!policy.isAllowedPackage(currentPackage, loggedIn)) {
                        if (!lastDisallowedPackage.equals(currentPackage)) {
                            lastDisallowedPackage = currentPackage;
                            this.log.debug("WatchDog", 0, "Package " + currentPackage + " is not allowed.");
                        }
                        return false;
                    }
                }
            }
            return true;
        } else {
            final List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            return processes != null && isForegroundAllowed(processes);
        }
    }

    /**
     * Example with threshold 50: one failed check sets the streak to 0 and returns false, and it
     * then takes 50 allowed checks in a row to return true again.
     */
    private boolean updateAllowedStreak(int threshold) {
        if (isCurrentAppAllowed()) {
            allowedStreak = Math.min(allowedStreak + 1, threshold);
            return allowedStreak >= threshold;
        } else {
            allowedStreak = 0;
            return false;
        }
    }

    @Override
    public void destroy() {
        // Overlay removal is posted like the other window changes, while the receivers are
        // unregistered at once.
        if (overlayShown) {
            overlayShown = false;
            handler.post(this::hideOverlay);
        }
        service.unregisterReceiver(loginReceiver);
        service.unregisterReceiver(logoutReceiver);
    }


    @Override
    public void run() {
        if (!updateAllowedStreak(50)) {
            if (!overlayShown) {
                overlayShown = true;
                handler.post(this::showOverlay);
            }

            // Example: after 3 launches the next waits min(3*3*50, 5000) = 450 ms, and from 10
            // launches on the 5000 ms cap applies.
            if (!service.isSuspended() && lastLaunchTime + Math.min((long) backoffCount * backoffCount * 50, 5000) < System.currentTimeMillis()) {
                // Launches only while the streak is 0, that is on runs whose check failed. Allowed
                // runs still short of 50 keep the overlay but launch nothing.
                if (allowedStreak <= 0) {
                    startAllowedTask();
                    lastLaunchTime = System.currentTimeMillis();
                    backoffCount++;
                }
            }
        } else {
            if (overlayShown) {
                overlayShown = false;
                handler.post(this::detachOverlay);
            }
            backoffCount = 0;
        }
    }

}

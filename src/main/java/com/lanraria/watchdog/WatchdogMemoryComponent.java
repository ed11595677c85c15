/*
 * Periodic watchdog task that kills the app's own processes when free memory drops below any of
 * three limits from WatchdogConfig. The relative limit is taken against a baseline read once from
 * SysInfoManager at construction. run only acts on every sixteenth call and skips while the
 * service is suspended. After a kill attempt it waits 90 s of uptime before checking again.
 */
package com.lanraria.watchdog;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lanraria.util.ProcessManager;

import java.io.IOException;

import sysinfo.SysInfoManager;

public class WatchdogMemoryComponent implements WatchDogTask {

    final WatchDogService service;
    private final ActivityManager activityManager;
    private final ActivityManager.MemoryInfo memoryInfo;
    private final ProcessManager processManager;
    private final WatchdogConfig watchdogConfig;
    int counter = 0;
    private long baselineMemory = -1;
    private long lastKillTime = 0;

    WatchdogMemoryComponent(WatchDogService service, ProcessManager processManager, WatchdogConfig watchdogConfig) {
        this.service = service;
        this.activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        this.memoryInfo = new ActivityManager.MemoryInfo();
        this.processManager = processManager;
        this.watchdogConfig = watchdogConfig;

        long[] meminfo = SysInfoManager.getMemoryInfo(service);
        if (meminfo != null) {
            long result = meminfo[0];
            // A null array or a -1 reading leaves the baseline at -1, which makes the relative
            // limit negative, so that test always passes.
            if (result != -1)
                baselineMemory = result;
        }
    }

    @Override
    public void run() {
        // The counter is incremented on every call, so the check runs on calls 0, 16, 32 and so
        // on.
        if ((counter++ % 16) != 0)
            return;

        if (service.isSuspended())
            return;

        if (lastKillTime + 90000 > SystemClock.uptimeMillis())
            return;

        activityManager.getMemoryInfo(memoryInfo);

        // Returns unless free memory fails one of the three tests; e.g. a baseline of 2000 MB with
        // a relative value of 90 needs more than 200 MB free.
        if (memoryInfo.availMem > (memoryInfo.threshold * watchdogConfig.getSystemThresholdPercent()) / 100 && memoryInfo.availMem > (baselineMemory * (100 - watchdogConfig.getMemoryThresholdRelative())) / 100 && memoryInfo.availMem > watchdogConfig.getMemoryThresholdAbsolute())
            return;

        Log.d("WatchdogMemoryComponent", "System is low on memory, going to kill LanraRia");
        try {
            // The time is taken before the kill, so a failing kill still holds off the next
            // attempt for 90 s.
            lastKillTime = SystemClock.uptimeMillis();
            processManager.killProcessesByName(service.getPackageName());
        } catch (IOException ex) {
            Log.e("WatchdogMemoryComponent", ex.getMessage(), ex);
        }
    }

    @Override
    public void destroy() {

    }
}

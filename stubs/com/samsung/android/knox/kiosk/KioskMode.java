// Stand-in for Samsung Knox KioskMode; never handed out, as the device has no Knox.
package com.samsung.android.knox.kiosk;

import java.util.List;

public abstract class KioskMode {
    public abstract void enableKioskMode(String kioskPackage);
    public abstract void disableKioskMode();
    public abstract boolean isKioskModeEnabled();
    public abstract List<Integer> allowHardwareKeys(List<Integer> hwKeyId, boolean allow);
    public abstract boolean allowTaskManager(boolean allow);
    public abstract boolean hideSystemBar(boolean hide);
    public abstract boolean wipeRecentTasks();
    public abstract boolean allowMultiWindowMode(boolean allow);
    public abstract boolean hideNavigationBar(boolean hide);
    public abstract boolean hideStatusBar(boolean hide);
    public abstract boolean clearAllNotifications();
    public abstract boolean allowAirCommandMode(boolean allow);
    public abstract boolean allowAirViewMode(boolean allow);
    public abstract boolean allowEdgeScreen(int edgeFunctions, boolean allow);
}

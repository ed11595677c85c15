// Stand-in for Samsung Knox RestrictionPolicy; never handed out, as the device has no Knox.
package com.samsung.android.knox.restriction;

public abstract class RestrictionPolicy {
    public abstract boolean allowSettingsChanges(boolean allow);
    public abstract boolean setScreenCapture(boolean enable);
    public abstract boolean allowPowerOff(boolean allow);
    public abstract boolean allowStatusBarExpansion(boolean allow);
    public abstract boolean allowLockScreenView(int view, boolean allow);
    public abstract boolean allowSBeam(boolean allow);
    public abstract boolean allowShareList(boolean allow);
    public abstract boolean allowSVoice(boolean allow);
    public abstract boolean allowSmartClipMode(boolean allow);
    public abstract boolean allowScreenPinning(boolean allow);
}

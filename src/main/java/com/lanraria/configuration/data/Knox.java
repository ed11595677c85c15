/*
 * Holds one list of application names to wipe on logout and 28 boolean flags, each naming
 * something to disable: keys, bars, lock screen views, modes and built-in apps. Each field is a
 * plain stored value with a matching getter and setter, and nothing here applies, orders or checks
 * the flags. Because the flags are primitives, each reads false until its setter runs, so a
 * missing value and an explicit false cannot be told apart.
 */
package com.lanraria.configuration.data;

import java.util.List;

public class Knox {
    /**
     * Stored by reference and null until set; an empty list and null are kept as distinct values.
     */
    private List<String> applicationsToWipeOnLogout;
    private boolean disableAirCommandMode;
    private boolean disableAirViewMode;
    private boolean disableAndroidMarket;
    /**
     * The key flags are independent: power, volume up, volume down and app switch each have their
     * own field, so disabling one key leaves the others as they were set.
     */
    private boolean disableAppSwitchKey;
    private boolean disableDailyBoard;
    private boolean disableEdgeScreenFunctions;
    private boolean disableLauncher;
    private boolean disableLockScreenMultipleWidgetView;
    private boolean disableLockScreenShortcutsView;
    /**
     * A single flag for the whole mode; the class holds no per-app exceptions for it.
     */
    private boolean disableMultiWindowMode;
    private boolean disableNavigationBar;
    /**
     * disablePowerKey and disablePowerOff are separate fields; nothing here links them, so setting
     * one never changes the other.
     */
    private boolean disablePowerKey;
    private boolean disablePowerOff;
    private boolean disableSBeam;
    private boolean disableSVoice;
    private boolean disableScreenCapture;
    private boolean disableScreenPinning;
    private boolean disableSettingsChanges;
    private boolean disableShareList;
    private boolean disableSmartClipMode;
    /**
     * disableStatusBar, disableStatusBarExpansion, disableSystemBar and disableNavigationBar are
     * four separate fields with no precedence defined here; how they combine is left to whatever
     * reads them.
     */
    private boolean disableStatusBar;
    private boolean disableStatusBarExpansion;
    private boolean disableSystemBar;
    private boolean disableTaskManager;
    private boolean disableVoiceDialer;
    private boolean disableVolumeDownKey;
    private boolean disableVolumeUpKey;
    /**
     * The last flags each name a single built-in app; like the rest they are plain booleans,
     * unlike applicationsToWipeOnLogout, which holds a list of names.
     */
    private boolean disableYouTube;

    /**
     * Returns the stored list itself, so changes made through it alter this object's state.
     */
    public List<String> getApplicationsToWipeOnLogout() {
        return this.applicationsToWipeOnLogout;
    }

    /**
     * The flag getters return primitive booleans, so they never return null, unlike
     * getApplicationsToWipeOnLogout.
     */
    public boolean getDisableAirCommandMode() {
        return this.disableAirCommandMode;
    }

    public boolean getDisableAirViewMode() {
        return this.disableAirViewMode;
    }

    public boolean getDisableAndroidMarket() {
        return this.disableAndroidMarket;
    }

    public boolean getDisableAppSwitchKey() {
        return this.disableAppSwitchKey;
    }

    public boolean getDisableDailyBoard() {
        return this.disableDailyBoard;
    }

    public boolean getDisableEdgeScreenFunctions() {
        return this.disableEdgeScreenFunctions;
    }

    public boolean getDisableLauncher() {
        return this.disableLauncher;
    }

    public boolean getDisableLockScreenMultipleWidgetView() {
        return this.disableLockScreenMultipleWidgetView;
    }

    public boolean getDisableLockScreenShortcutsView() {
        return this.disableLockScreenShortcutsView;
    }

    public boolean getDisableMultiWindowMode() {
        return this.disableMultiWindowMode;
    }

    public boolean getDisableNavigationBar() {
        return this.disableNavigationBar;
    }

    public boolean getDisablePowerKey() {
        return this.disablePowerKey;
    }

    public boolean getDisablePowerOff() {
        return this.disablePowerOff;
    }

    public boolean getDisableSBeam() {
        return this.disableSBeam;
    }

    public boolean getDisableSVoice() {
        return this.disableSVoice;
    }

    public boolean getDisableScreenCapture() {
        return this.disableScreenCapture;
    }

    public boolean getDisableScreenPinning() {
        return this.disableScreenPinning;
    }

    public boolean getDisableSettingsChanges() {
        return this.disableSettingsChanges;
    }

    public boolean getDisableShareList() {
        return this.disableShareList;
    }

    public boolean getDisableSmartClipMode() {
        return this.disableSmartClipMode;
    }

    public boolean getDisableStatusBar() {
        return this.disableStatusBar;
    }

    public boolean getDisableStatusBarExpansion() {
        return this.disableStatusBarExpansion;
    }

    public boolean getDisableSystemBar() {
        return this.disableSystemBar;
    }

    public boolean getDisableTaskManager() {
        return this.disableTaskManager;
    }

    public boolean getDisableVoiceDialer() {
        return this.disableVoiceDialer;
    }

    public boolean getDisableVolumeDownKey() {
        return this.disableVolumeDownKey;
    }

    public boolean getDisableVolumeUpKey() {
        return this.disableVolumeUpKey;
    }

    public boolean getDisableYouTube() {
        return this.disableYouTube;
    }

    /**
     * Accepts null or any list, duplicates included, and keeps the reference, so the caller must
     * not reuse the list if it should stay fixed.
     */
    public void setApplicationsToWipeOnLogout(List<String> value) {
        this.applicationsToWipeOnLogout = value;
    }

    /**
     * Setters only assign: calling one twice keeps the last value, and no setter touches any other
     * flag.
     */
    public void setDisableAirCommandMode(boolean value) {
        this.disableAirCommandMode = value;
    }

    public void setDisableAirViewMode(boolean value) {
        this.disableAirViewMode = value;
    }

    public void setDisableAndroidMarket(boolean value) {
        this.disableAndroidMarket = value;
    }

    public void setDisableAppSwitchKey(boolean value) {
        this.disableAppSwitchKey = value;
    }

    public void setDisableDailyBoard(boolean value) {
        this.disableDailyBoard = value;
    }

    public void setDisableEdgeScreenFunctions(boolean value) {
        this.disableEdgeScreenFunctions = value;
    }

    public void setDisableLauncher(boolean value) {
        this.disableLauncher = value;
    }

    public void setDisableLockScreenMultipleWidgetView(boolean value) {
        this.disableLockScreenMultipleWidgetView = value;
    }

    public void setDisableLockScreenShortcutsView(boolean value) {
        this.disableLockScreenShortcutsView = value;
    }

    public void setDisableMultiWindowMode(boolean value) {
        this.disableMultiWindowMode = value;
    }

    public void setDisableNavigationBar(boolean value) {
        this.disableNavigationBar = value;
    }

    public void setDisablePowerKey(boolean value) {
        this.disablePowerKey = value;
    }

    public void setDisablePowerOff(boolean value) {
        this.disablePowerOff = value;
    }

    public void setDisableSBeam(boolean value) {
        this.disableSBeam = value;
    }

    public void setDisableSVoice(boolean value) {
        this.disableSVoice = value;
    }

    public void setDisableScreenCapture(boolean value) {
        this.disableScreenCapture = value;
    }

    public void setDisableScreenPinning(boolean value) {
        this.disableScreenPinning = value;
    }

    public void setDisableSettingsChanges(boolean value) {
        this.disableSettingsChanges = value;
    }

    public void setDisableShareList(boolean value) {
        this.disableShareList = value;
    }

    public void setDisableSmartClipMode(boolean value) {
        this.disableSmartClipMode = value;
    }

    public void setDisableStatusBar(boolean value) {
        this.disableStatusBar = value;
    }

    public void setDisableStatusBarExpansion(boolean value) {
        this.disableStatusBarExpansion = value;
    }

    public void setDisableSystemBar(boolean value) {
        this.disableSystemBar = value;
    }

    public void setDisableTaskManager(boolean value) {
        this.disableTaskManager = value;
    }

    public void setDisableVoiceDialer(boolean value) {
        this.disableVoiceDialer = value;
    }

    public void setDisableVolumeDownKey(boolean value) {
        this.disableVolumeDownKey = value;
    }

    public void setDisableVolumeUpKey(boolean value) {
        this.disableVolumeUpKey = value;
    }

    /**
     * Nothing here generates or enumerates the flags, so adding one means adding its field, getter
     * and setter by hand.
     */
    public void setDisableYouTube(boolean value) {
        this.disableYouTube = value;
    }
}

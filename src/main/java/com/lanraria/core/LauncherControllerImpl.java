/*
 * Chooses which of two launcher activities is enabled, the kiosk one or the homeless one, and
 * stores an autostart flag in default shared preferences. Each switch method writes the flag, then
 * changes the component states. getAutostartIntent reads the flag and both states to pick a
 * restart target, preferring the kiosk activity. getLaunchIntent falls back to a plain kiosk start
 * when that yields nothing.
 */
package com.lanraria.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.inject.Inject;

public class LauncherControllerImpl implements LauncherController {

    final Context context;
    final PackageManager packageManager;

    @Inject
    public LauncherControllerImpl(Context context, PackageManager packageManager) {
        this.context = context;
        this.packageManager = packageManager;
    }

    /**
     * Writes only when the state differs, so repeated calls cause no package change; DONT_KILL_APP
     * keeps the app's process running while a component flips.
     */
    private void setComponentState(ComponentName component, int state) {
        if (this.packageManager.getComponentEnabledSetting(component) != state) {
            this.packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Ends with only the homeless activity enabled and autostart on, so getAutostartIntent targets
     * that activity.
     */
    @Override
    public void enableHomelessLauncher()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("autostart", true);
        // apply writes to disk asynchronously, but the new value is visible in memory at once to
        // getAutostartIntent.
        editor.apply();
        // First disable the regular activity.
        this.setComponentState(this.getKioskComponent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        // Then enable the homeless activity.
        this.setComponentState(this.getHomelessComponent(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * Ends with only the kiosk activity enabled and autostart on, so getAutostartIntent targets
     * it.
     */
    @Override
    public void enableKioskLauncher()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("autostart", true);
        editor.apply();
        // First enable the regular activity, so it will already be enabled when we disable the
        // homeless activity.
        this.setComponentState(this.getKioskComponent(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        // Then disable the homeless activity.
        this.setComponentState(this.getHomelessComponent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    @Override
    public void disableLaunchers() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("autostart", false);
        editor.apply();
        // First disable the regular activity.
        this.setComponentState(this.getKioskComponent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        // Now disable the homeless activity as well.
        this.setComponentState(this.getHomelessComponent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    @Override
    public Intent getHomeIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    @Override
    public ComponentName getKioskComponent() {
        return new ComponentName(this.context, LanraRiaActivity.class);
    }

    @Override
    public Intent getAutostartIntent() {
        // The flag defaults to false, so before any enable or disable call no restart intent is
        // produced.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

        // if automatic restart is disabled, do not restart
        if (!preferences.getBoolean("autostart", false))
            return null;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // try to find a suitable activity to restart
        ComponentName component, homeless;

        // prefer to start regular activity
        component = this.getKioskComponent();
        // Only the explicit ENABLED state counts: a component still at its manifest default
        // reports COMPONENT_ENABLED_STATE_DEFAULT and is skipped here. So if the flag is set but
        // neither state was switched, null is returned.
        if (packageManager.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            intent.setComponent(component);
            return intent;
        }

        // try to start homeless activity
        homeless = this.getHomelessComponent();
        if (packageManager.getComponentEnabledSetting(homeless) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            intent.setComponent(homeless);
            return intent;
        }

        return null;
    }

    @Override
    public Intent getLaunchIntent() {
        Intent intent = this.getAutostartIntent();
        // Example: after disableLaunchers the flag is false and getAutostartIntent gives null, so
        // an explicit NEW_TASK intent for LanraRiaActivity is built instead.
        return intent != null ? intent : new Intent(this.context, LanraRiaActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Uses the same enable-then-disable order as enableHomelessLauncher but leaves the autostart
     * flag as it is.
     */
    @Override
    public void disableHomeComponent() {
        this.setComponentState(this.getHomelessComponent(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        this.setComponentState(this.getKioskComponent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public ComponentName getHomelessComponent() {
        return new ComponentName(this.context, LanraRiaHomelessActivity.class);
    }

}

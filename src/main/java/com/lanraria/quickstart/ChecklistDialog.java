/*
 * Builds and shows a start-up checklist that reports whether the app is the default home launcher,
 * whether the keyguard is in restricted input mode and whether device admin is active, alongside
 * fixed entries for the other checks. showIfNeeded stores the activity and a fresh
 * DeviceAdminManager, then, if shouldShow allows, runs showNow on the UI thread. showNow builds
 * the items, then the dialog, shows it and schedules an automatic cancel after one minute. OK
 * saves the checkbox state; OK or cancel notifies the listeners and clears the list.
 */
package com.lanraria.quickstart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.inject.Inject;
import com.lanraria.R;
import com.lanraria.core.DeviceAdminManager;
import com.lanraria.core.PackageInfoProvider;
import com.lanraria.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import validation.ArgumentChecks;

/**
 * Displays a dialog that shows checklist as a start screen.
 */
public class ChecklistDialog {
    /**
     * Notified on OK or cancel and then emptied, so each registered listener hears about at most
     * one outcome.
     */
    private final List<ChecklistListener> listeners;
    private final Log log;
    private final PackageInfoProvider provider;
    private View view;
    private AlertDialog dialog;
    /**
     * Rebuilt by buildItems on every showNow and handed to the adapter, which reads it as the list
     * contents.
     */
    private List<ChecklistItem> items;
    /**
     * Created anew in showIfNeeded; buildItems and buildDialog rely on it being set first.
     */
    private DeviceAdminManager checker;
    private Activity activity;
    private KeyguardManager keyguardManager;

    @Inject
    public ChecklistDialog(PackageInfoProvider provider, Log log) {
        ArgumentChecks.checkNotNull(log, "srLogger");
        this.log = log;
        this.provider =provider;
        this.listeners = new ArrayList<>();
    }

    public interface ChecklistListener {
        /**
         * Called when user confirms the dialog.
         */
        void onConfirm();

        /**
         * Called when the dialog is cancelled.
         */
        void onCancel();
    }

    /**
     * Evaluates each check at build time, so the statuses reflect device state when the dialog
     * opens and do not update while it is visible.
     */
    private void buildItems() {

        keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);

        items = new ArrayList<>();
        items.add(new ChecklistItemImpl(
                0,
                ChecklistConstantsB.TITLE_HOME_LAUNCHER,
                ChecklistConstantsB.DESCRIPTION_HOME_LAUNCHER,
                isHomeLauncher() ? ChecklistConstantsA.STATUS_OK : ChecklistConstantsA.STATUS_ERROR));
        items.add(new ChecklistItemImpl(
                0,
                ChecklistConstantsB.TITLE_KEYGUARD,
                ChecklistConstantsB.DESCRIPTION_KEYGUARD,
                isKeyguardLocked() ? ChecklistConstantsA.STATUS_OK : ChecklistConstantsA.STATUS_ERROR));
        items.add(new ChecklistItemImpl(
                0,
                ChecklistConstantsB.TITLE_ADMIN_RIGHTS,
                ChecklistConstantsB.DESCRIPTION_ADMIN_RIGHTS,
                checker.isAdminActive() ? ChecklistConstantsA.STATUS_OK : ChecklistConstantsA.STATUS_ERROR));
        // The watchdog entry exists only on API level S_V2 and later; below that the list holds
        // five entries instead of six.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            items.add(new ChecklistItemImpl(
                    0,
                    ChecklistConstantsB.TITLE_WATCHDOG,
                    ChecklistConstantsB.DESCRIPTION_WATCHDOG,
                    ChecklistConstantsA.STATUS_OK_NOTINSTALLED));
        }
        items.add(new ChecklistItemImpl(
                0,
                ChecklistConstantsB.TITLE_ACCESSIBILITY,
                ChecklistConstantsB.DESCRIPTION_ACCESSIBILITY,
                ChecklistConstantsA.STATUS_OK_NOTINSTALLED));
        items.add(new ChecklistItemImpl(
                0,
                ChecklistConstantsB.TITLE_WATCHDOG_ACCESSIBILITY,
                ChecklistConstantsB.DESCRIPTION_WATCHDOG_ACCESSIBILITY,
                ChecklistConstantsA.STATUS_OK_NOTINSTALLED));
    }

    /**
     * Creates the dialog.
     */
    private void buildDialog() {
        // Must run after buildItems, because the adapter receives the items list as it stands at
        // this point.
        Context context = activity;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = Objects.requireNonNull(inflater).inflate(R.layout.dialog_checklist, null);
        ListView listview = view.findViewById(R.id.DialogChecklistItem_Listview);
        listview.setAdapter(new ChecklistAdapter(context, log, 0, items));
        CheckBox checkBox = view.findViewById(R.id.DialogChecklist_CheckBox);
        // showNow runs only after shouldShow returned true, so the box normally starts checked.
        // Unchecking it and pressing OK stores false and stops later automatic display.
        checkBox.setChecked(shouldShow(context, checker));

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.checklist_dialog_title)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, (d, which) -> onConfirmed(d, which))
                .setOnCancelListener(d -> onCancelled(d));
        dialog = b.create();
    }

    /**
     * Returns true if the dialog should display on startup.
     * @return true if the dialog should display on startup.
     */
    public static boolean shouldShow(Context context, DeviceAdminManager checker) {
        // Returns true only when the stored flag is true or unset and the app is not device owner.
        // For example, a fresh install that is not device owner gets true, while a device owner
        // gets false whatever the flag says.
        SharedPreferences sharedPrefs = context.getSharedPreferences(ChecklistConstantsA.PREF_NAME, Context.MODE_PRIVATE);

        return sharedPrefs.getBoolean(ChecklistConstantsA.PREF_SHOW_CHECKLIST_ON_START_KEY, true) &&
                !checker.isDeviceOwner();
    }

    /**
     * Returns true, if LanraRia is set as default home launcher.
     */
    private boolean isHomeLauncher() {
        // Resolves the default handler for a home intent and compares its package with this app's.
        // A null result or missing activityInfo counts as not being the launcher.
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        selector.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager manager = provider.get();
        ResolveInfo resolveInfo = manager.resolveActivity(selector, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null
                && resolveInfo.activityInfo != null
                && resolveInfo.activityInfo.packageName.equals(activity.getPackageName());
    }

    /**
     * Returns true, if device keyguard is locked
     */
    private boolean isKeyguardLocked() {
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Called when user presses the "OK" button for the dialog.
     */
    private void onConfirmed(DialogInterface dialog, int which) {
        // Reads the box from the stored view, so buildDialog must have run. commit writes
        // synchronously, so the value is saved before the listeners are told.
        CheckBox checkBox = view.findViewById(R.id.DialogChecklist_CheckBox);

        SharedPreferences sharedPrefs = activity.getSharedPreferences(ChecklistConstantsA.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(ChecklistConstantsA.PREF_SHOW_CHECKLIST_ON_START_KEY, checkBox.isChecked());
        editor.commit();
        dialog.dismiss();

        for (ChecklistListener checklistListener : listeners) {
            checklistListener.onConfirm();

            activity = null;
            checker = null;
        }

        listeners.clear();
    }

    /**
     * Called when the dialog is cancelled.
     */
    private void onCancelled(DialogInterface dialog) {
        // Reached through a back press, a touch outside the dialog, or the one-minute timer via
        // cancelDialog. The checkbox state is not saved on this path.
        dialog.dismiss();

        for (ChecklistListener l : listeners) {
            l.onCancel();

            activity = null;
            checker = null;
        }

        listeners.clear();
    }

    /**
     * Cancels the dialog.
     */
    private void cancelDialog() {
        dialog.cancel();
    }

    /**
     * Displays the dialog. Requires the caller to run this method on the UI thread.
     */
    private void showNow() {
        buildItems();
        buildDialog();
        dialog.show();

        // 60000 ms is one minute. The posted task cancels whichever dialog the field holds when it
        // runs.
        view.postDelayed(this::cancelDialog, 60000);
    }

    /**
     * Saves the showOnStartup preference to shared prefs.
     */
    public static void setShowOnStartup(Context context, boolean showOnStartup) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(ChecklistConstantsA.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(ChecklistConstantsA.PREF_SHOW_CHECKLIST_ON_START_KEY, showOnStartup);
        editor.apply();
    }

    /**
     * Displays the checklist dialog, but only if "show on startup" preference is true.
     * @return True if "show on startup" preference was true and dialog is displayed.
     */
    public boolean showIfNeeded(Activity activity) {
        // Both fields are assigned on every call, before the check, because shouldShow and the
        // later UI-thread work read them. Returns true as soon as display is scheduled;
        // runOnUiThread may post the work, so the dialog can appear after this returns.
        this.activity = activity;
        this.checker = new DeviceAdminManager(activity, log);
        if (shouldShow(activity, checker)) {
            activity.runOnUiThread(this::showNow);
            return true;
        } else {
            return false;
        }
    }
}

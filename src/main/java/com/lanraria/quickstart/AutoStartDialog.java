package com.lanraria.quickstart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.google.inject.Inject;
import com.lanraria.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Displays a dialog with an info message and a "show on startup" option.
 */
public class AutoStartDialog {
    /**
     * Cleared after each confirm or cancel, so listeners must be added again before every showing.
     */
    private final List<AutoStartListener> listeners = new ArrayList<>();
    private View view;
    private AlertDialog dialog;

    @Inject
    public AutoStartDialog() {
    }

    public interface AutoStartListener {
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
     * Creates the dialog.
     */
    private void buildDialog(Context context) {
        // Rebuilt on every showing, so the checkbox always starts from the stored preference.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = Objects.requireNonNull(inflater).inflate(R.layout.dialog_auto_start_options, null);
        CheckBox checkBox = view.findViewById(R.id.DialogChecklist_CheckBox);
        // The stored value defaults to true when missing.
        checkBox.setChecked(isShowOnStartup(context));

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.auto_start_dialog_title)
         .setMessage(R.string.auto_start_dialog_message)
         .setView(view)
         .setCancelable(true)
         .setPositiveButton(android.R.string.ok, (d, which) -> onConfirmed(context, d, which))
         .setOnCancelListener(d -> onCancelled(d));
        dialog = b.create();
    }

    /**
     * Returns true if the dialog should display on startup.
     * @return true if the dialog should display on startup.
     */
    private static boolean isShowOnStartup(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.lanraria.autostart.displayoptions", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean("showOnStartup", true);
    }

    /**
     * Called when user presses the "OK" button for the dialog.
     */
    private void onConfirmed(Context context, DialogInterface dialog, int which) {
        // Reads the checkbox from the view of the current build; buildDialog must have run first.
        CheckBox checkBox = view.findViewById(R.id.DialogChecklist_CheckBox);

        SharedPreferences sharedPrefs = context.getSharedPreferences("com.lanraria.autostart.displayoptions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("showOnStartup", checkBox.isChecked());
        // commit() rather than apply(), so the choice is on disk before listeners run.
        editor.commit();
        dialog.dismiss();

        for (AutoStartListener l : listeners) {
            l.onConfirm();
        }

        // The one-minute timeout still fires after a confirm; with the list empty, it notifies no
        // one a second time.
        listeners.clear();
    }

    /**
     * Called when the dialog is cancelled.
     */
    private void onCancelled(DialogInterface dialog) {
        // Reached through back, an outside touch or the timeout, because the dialog is cancelable.
        dialog.dismiss();

        for (AutoStartListener l : listeners) {
            l.onCancel();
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
    private void showDialogNow(Activity activity) {
        buildDialog(activity);
        dialog.show();

        // 60000 ms is one minute. If the dialog is still open then, it is cancelled and listeners
        // get onCancel.
        AlertDialog shown = dialog;
        view.postDelayed(() -> {
            if (dialog == shown && shown.isShowing()) {
                cancelDialog();
            }
        }, 60000);
    }

    /**
     * Saves the showOnStartup preference to shared prefs.
     */
    public static void setShowOnStartup(Context context, boolean showOnStartup) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.lanraria.autostart.displayoptions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("showOnStartup", showOnStartup);
        // Asynchronous write, unlike the commit() used when the user confirms.
        editor.apply();
    }

    /**
     * Adds a new listener that's notified when the dialog is confirmed or cancelled.
     */
    public void addListener(AutoStartListener l) {
        listeners.add(l);
    }

    /**
     * Displays the auto start dialog, but only if "show on startup" preference is true.
     * @return True if "show on startup" preference was true and dialog is displayed.
     */
    public boolean showIfNeeded(Activity activity) {
        // Returns before the dialog is built, because showing is posted to the UI thread.
        if (isShowOnStartup(activity)) {
            activity.runOnUiThread(() -> showDialogNow(activity));
            return true;
        } else {
            return false;
        }
    }
}

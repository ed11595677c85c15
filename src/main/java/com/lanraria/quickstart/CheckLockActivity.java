/*
 * Asks the user once to confirm locking through a non-cancelable yes/no dialog and records
 * acceptance under lockDialogAccepted in the default shared preferences. shouldShowLockDialog lets
 * callers skip the activity once that flag is true, and markLockDialogAccepted sets the flag
 * without showing the dialog. Yes stores the flag and returns RESULT_OK; No returns
 * RESULT_CANCELED without storing anything. The dialog is created through runOnUiThread in
 * onStart, so the lifecycle hooks check it for null before using it.
 */
package com.lanraria.quickstart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanraria.R;

import roboguice.activity.RoboActivity;

public class CheckLockActivity extends RoboActivity {
	Dialog dialog;

	public static void markLockDialogAccepted(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("lockDialogAccepted", true);
		// apply writes asynchronously. onAcceptClicked writes the same flag with commit, which
		// completes before finish runs.
		editor.apply();
	}

	private void onAcceptClicked(DialogInterface dialog, final int which) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("lockDialogAccepted", true);
		editor.commit();
		setResult(RESULT_OK);
		finish();
	}

	private void onDeclineClicked(DialogInterface dialog, final int which) {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void showLockDialog() {
		final CheckLockActivity activity = this;
		dialog = new AlertDialog.Builder(this)
            .setCancelable(false)
	    	.setTitle(R.string.confirm_lock)
	    	.setMessage(R.string.details_lock)
	    	.setPositiveButton(android.R.string.yes, (dialog, which) -> activity.onAcceptClicked(dialog, which))
	    	.setNegativeButton(android.R.string.no, (dialog, which) -> activity.onDeclineClicked(dialog, which))
	    	.create();
		dialog.show();
	}

	public static boolean shouldShowLockDialog(Context context) {
		// An unset key reads as false, so the dialog is shown until one of the two paths stores
		// true.
		return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lockDialogAccepted", false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Dialog local = dialog;
		if(local != null) {
			local.hide();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Dialog local = dialog;
		if(local != null) {
			local.show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Build and show the dialog on the UI thread
		final CheckLockActivity activity = this;
		// onStart runs on the UI thread, where runOnUiThread executes the action immediately, so
		// dialog is normally set before onResume.
		runOnUiThread(() -> {
			activity.showLockDialog();
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		Dialog local = dialog;
		if(local != null) {
			local.dismiss();
			// Cleared so the next onStart builds a new dialog.
			dialog = null;
		}
	}

}

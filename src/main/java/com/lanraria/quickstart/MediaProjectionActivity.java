/*
 * Shows a non-cancelable dialog asking the user to allow media projection and reports the choice
 * as an activity result. shouldRequestMediaProjection gates the launch: it requires an enabled
 * accessibility service, Android Q or later, no stored skip preference, and media projection not
 * yet allowed. The dialog is built and shown in onStart, hidden in onPause, shown again in
 * onResume, and dismissed and dropped in onStop.
 */
package com.lanraria.quickstart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanraria.R;

import app.fenbevio.util.PermissionChecks;

import roboguice.activity.RoboActivity;

public class MediaProjectionActivity extends RoboActivity {

    Dialog dialog;

    private void onProceed(DialogInterface dialogInterface, int id) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Stores the negated checkbox state under alwaysSkipMediaProjections, so an unchecked box
     * stores true and makes shouldRequestMediaProjection return false from then on. Finishes with
     * RESULT_CANCELED, which the caller treats as a skip.
     */
    private void onSkipAlwaysChosen(CheckBox dontAskAgain, DialogInterface dialogInterface, int id) {
        SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("alwaysSkipMediaProjections", !dontAskAgain.isChecked());
        // commit writes synchronously, so the preference is saved before the activity finishes.
        edit.commit();
        
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public static boolean shouldRequestMediaProjection(Context context) {
        if(!PermissionChecks.isAccessibilityServiceEnabled(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Checked before the permission state, so once the flag is true this method returns false
        // whatever the permission is.
        if (prefs.getBoolean("alwaysSkipMediaProjections", false))
            return false;

        return !PermissionChecks.isProjectMediaAllowed(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dialog.hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        View view = getLayoutInflater().inflate(R.layout.dialog_media_projections, null);
        // Captured by the negative-button lambda, so its checked state is read when the button is
        // clicked, not when the dialog is built.
        CheckBox dontAskAgain = view.findViewById(R.id.opt_dont_ask_again);
        ((TextView) view.findViewById(R.id.mp_method_1)).setMovementMethod(LinkMovementMethod.getInstance());

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.mediaprojections_title)
                .setMessage(R.string.mediaprojections_message)
                .setCancelable(false)
                .setView(view)
                .setPositiveButton(R.string.mediaprojections_proceed, this::onProceed)
                .setNegativeButton(R.string.mediaprojections_dont_proceed, (dialogInterface, id) -> onSkipAlwaysChosen(dontAskAgain, dialogInterface, id))
                .create();

        dialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        dialog.dismiss();
        dialog = null;
    }
}

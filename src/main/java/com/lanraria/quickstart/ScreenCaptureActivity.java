/*
 * Shows a non-cancelable dialog before a screen-capture request and returns RESULT_OK for proceed
 * or RESULT_CANCELED for decline. The dialog is built and shown in onStart, hidden in onPause,
 * shown again in onResume, and dismissed and cleared in onStop.
 */
package com.lanraria.quickstart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.lanraria.R;

import app.fenbevio.util.PermissionChecks;

import roboguice.activity.RoboActivity;

public class ScreenCaptureActivity extends RoboActivity {


    Dialog dialog;

    private void onProceed(DialogInterface dialogInterface, int id) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void onDecline(DialogInterface dialogInterface, int id) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * True only below Android Q with an enabled accessibility service, the version range opposite
     * to the one in MediaProjectionActivity.shouldRequestMediaProjection.
     */
    public static boolean shouldRequestScreenCapture(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        }

        if(!PermissionChecks.isAccessibilityServiceEnabled(context)) {
            return false;
        }
        return true;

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
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.screen_capture_request_title)
                .setMessage(R.string.screen_capture_request_message)
                .setCancelable(false)
                .setPositiveButton(R.string.screen_capture_request_proceed, this::onProceed)
                .setNegativeButton(R.string.screen_capture_request_decline, this::onDecline)
                .create();

        dialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed rather than hidden so its window is released; the next onStart builds a new
        // dialog.
        dialog.dismiss();
        dialog = null;
    }
}

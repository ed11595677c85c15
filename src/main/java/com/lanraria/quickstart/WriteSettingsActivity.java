/*
 * Offers to open the system screen where the app can be allowed to modify system settings, in a
 * dialog that cannot be cancelled. Callers check shouldShowPrompt before launching it. A new
 * dialog is made in onStart, hidden in onPause, shown in onResume and dismissed in onStop. The
 * grant button opens settings and finishes with RESULT_OK; the skip button saves the opt-out and
 * finishes with RESULT_CANCELED.
 */
package com.lanraria.quickstart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lanraria.R;
import com.lanraria.ui.LanraRiaToast;

import roboguice.activity.RoboActivity;

/**
 * Activity that shows a dialog which let's the user grant or skip WRITE_SETTINGS permission.
 * Finishes with setResult(RESULT_OK) if the user wants to grant the app WRITE_SETTINGS access,
 * and finishes with setResult(RESULT_CANCELED) otherwise.
 */
public class WriteSettingsActivity extends RoboActivity
{
    /**
     * Assigned in onStart and set to null in onStop, so each visible period uses its own dialog.
     */
    Dialog dialog;

    /**
     * Falls back in four steps: write-settings for this package, write-settings in general, the
     * application settings list, and finally the main settings screen, which is returned without a
     * resolve check.
     */
    private static Intent getWriteSettingsIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();

        // Suppresses the lint warning about using a constant newer than the minimum API level.
        @SuppressLint("InlinedApi")
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        if(packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return intent;
        }

        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        if(packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return intent;
        }

        intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
        if(packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return intent;
        }

        intent = new Intent(Settings.ACTION_SETTINGS);
        return intent;
    }

    /**
     * The result reports the user's choice to open settings; the permission may still be refused
     * on that screen.
     */
    private void onGrantClicked(DialogInterface dialog, int which) {
        startActivity(getWriteSettingsIntent(this));
        LanraRiaToast.makeText(getApplicationContext(),
                getString(R.string.write_settings_prompt_toast),
                Toast.LENGTH_LONG)
                .show();
        setResult(RESULT_OK);
        finish();
    }

    private void onSkipClicked(CheckBox checkBox, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Stored inverted from the checkbox. Leaving it checked writes false, so the prompt can
        // appear again.
        editor.putBoolean("alwaysSkipWriteSettings", !checkBox.isChecked());
        editor.commit();
        setResult(RESULT_CANCELED);
        finish();
    }

    public static boolean shouldShowPrompt(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both must hold: there is no saved opt-out, and Settings.System.canWrite is still false.
        return !prefs.getBoolean("alwaysSkipWriteSettings", false) &&
                !Settings.System.canWrite(context);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        dialog.hide();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        dialog.show();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        View view = getLayoutInflater().inflate(R.layout.dialog_show_on_startup, null);
        CheckBox checkBox = view.findViewById(R.id.show_on_startup);
        TextView dialogMsg = view.findViewById(R.id.dialog_msg);
        // This affects only the dialog_msg view from the inflated layout, not the message set
        // through setMessage.
        dialogMsg.setMovementMethod(LinkMovementMethod.getInstance());

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.write_settings_prompt_title)
                .setMessage(R.string.write_settings_prompt_msg)
                .setCancelable(false)
                .setView(view)
                .setPositiveButton(R.string.write_settings_prompt_yes,
                        (d, which) -> onGrantClicked(d, which))
                .setNegativeButton(R.string.write_settings_prompt_no,
                        (d, which) -> onSkipClicked(checkBox, d, which))
                .create();
        dialog.show();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The dialog is dismissed before the reference is dropped, so its window does not outlive
        // the activity's visible span.
        dialog.dismiss();
        dialog = null;
    }
}

/*
 * Asks the user, through a dialog that cannot be cancelled, whether to open the system's usage
 * access settings. Callers use shouldShowPrompt to decide beforehand whether to start the activity
 * at all. The dialog is rebuilt in onStart, hidden and shown again across pause and resume, and
 * dismissed in onStop. Granting opens settings and finishes with RESULT_OK; skipping records the
 * checkbox choice and finishes with RESULT_CANCELED.
 */
package com.lanraria.quickstart;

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
import com.lanraria.watchdog.ForegroundGuard;

import roboguice.activity.RoboActivity;

/**
 * Activity that shows a dialog which let's the user grant or skip usage statistics access.
 * Finishes with setResult(RESULT_OK) if the user wants to grant the app usage statistics access,
 * finishes with setResult(RESULT_CANCELED) otherwise.
 */
public class UsageStatisticsActivity extends RoboActivity
{
    /**
     * Null outside the span from onStart to onStop; onPause and onResume depend on onStart having
     * created it.
     */
    Dialog dialog;

    /**
     * Tries the most specific screen first: usage access for this package, then usage access in
     * general, then security settings, then the main settings screen. The first intent that
     * resolves to an activity wins, and the last one is returned without a check.
     */
    private static Intent getUsageAccessIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();

        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        if(packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return intent;
        }

        intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        if(packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return intent;
        }

        intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        if(packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return intent;
        }

        intent = new Intent(Settings.ACTION_SETTINGS);
        return intent;
    }

    /**
     * RESULT_OK means only that the settings screen was opened, not that access was granted. The
     * toast uses the application context because the activity finishes right away.
     */
    private void onGrantClicked(DialogInterface dialog, int which) {
        startActivity(getUsageAccessIntent(this));
        LanraRiaToast.makeText(getApplicationContext(),
                getString(R.string.usage_stats_usage_prompt_toast),
                Toast.LENGTH_LONG)
                .show();
        setResult(RESULT_OK);
        finish();
    }

    private void onSkipClicked(CheckBox checkBox, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The checkbox means keep showing, so its value is stored inverted. An unchecked box
        // writes true, and shouldShowPrompt then returns false on later runs.
        editor.putBoolean("alwaysSkipUsageStats", !checkBox.isChecked());
        editor.commit();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Returns true only when the user has not opted out and ForegroundGuard reports no usage stats
     * permission yet; either condition alone suppresses the prompt.
     */
    public static boolean shouldShowPrompt(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return !prefs.getBoolean("alwaysSkipUsageStats", false) &&
                !ForegroundGuard.hasUsageStatsPermission(context);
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
        // Makes links in the message text clickable
        dialogMsg.setMovementMethod(LinkMovementMethod.getInstance());

        // Not cancelable, so back presses and outside touches are ignored and only the two buttons
        // finish the activity.
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.usage_stats_usage_prompt_title)
                .setMessage(R.string.usage_stats_usage_prompt_msg)
                .setCancelable(false)
                .setView(view)
                .setPositiveButton(R.string.usage_stats_usage_prompt_yes,
                        (d, which) -> onGrantClicked(d, which))
                .setNegativeButton(R.string.usage_stats_usage_prompt_no,
                        (d, which) -> onSkipClicked(checkBox, d, which))
                .create();
        dialog.show();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Dismissed rather than hidden, so the window is released; onStart builds a new dialog if
        // the activity becomes visible again.
        dialog.dismiss();
        dialog = null;
    }
}

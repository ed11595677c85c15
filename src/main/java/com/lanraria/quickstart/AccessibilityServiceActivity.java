/*
 * Shows a non-cancelable dialog asking the user to turn on an accessibility service and reports
 * the choice through the activity result. Callers check needsAccessibilityPrompt first. onStart
 * builds the dialog, onPause and onResume hide and reshow it, and onStop dismisses it and clears
 * the field, so the dialog exists only between start and stop. Open Settings launches the most
 * specific settings screen available and returns RESULT_OK. Skip stores a preference and returns
 * RESULT_CANCELED.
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
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import app.fenbevio.util.PermissionChecks;

import com.lanraria.R;
import com.lanraria.ui.LanraRiaToast;

import roboguice.activity.RoboActivity;

public class AccessibilityServiceActivity extends RoboActivity {
    Dialog dialog;

    /**
     * Tries three intents in order and returns the first one that resolves to an activity:
     * accessibility settings with this package as data, then plain accessibility settings, then
     * the main settings screen. The last one is returned without a resolve check.
     */
    private static Intent createAccessibilitySettingsIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();

        Intent result = new Intent(
                Settings.ACTION_ACCESSIBILITY_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));

        if (packageManager.resolveActivity(result, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return result;
        }

        result = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);

        if (packageManager.resolveActivity(result, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return result;
        }

        return new Intent(Settings.ACTION_SETTINGS);
    }

    private void onOpenSettingsClicked(DialogInterface dialog, final int which) {
        Intent startAccessibility;

        startAccessibility = createAccessibilitySettingsIntent(this);
        startActivity(startAccessibility);

        // The toast uses the application context, which stays valid after this activity finishes
        // below.
        LanraRiaToast.makeText(
                getApplicationContext(),
                getString(R.string.accessibility_instructions),
                Toast.LENGTH_LONG).show();

        setResult(RESULT_OK);
        finish();
    }

    private void onSkipClicked(CheckBox checkBox, DialogInterface dialog, final int which) {
        SharedPreferences.Editor editor;

        editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // needsAccessibilityPrompt reads this key, and a true value suppresses the prompt. The
        // stored value is the inverse of the checkbox state. commit writes it synchronously,
        // before finish runs.
        editor.putBoolean("alwaysSkipAccessibilityService", !(checkBox.isChecked()));
        editor.commit();

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Example: on API 28 with the key unset and the service off, all three tests pass and the
     * result is true. On API 29 or later the result is false without reading preferences.
     */
    public static boolean needsAccessibilityPrompt(Context context) {
        return Build.VERSION.SDK_INT < 29
            && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alwaysSkipAccessibilityService", false)
            && !PermissionChecks.isAccessibilityServiceEnabled(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // dialog is set in onStart, which runs before onResume, and is cleared only in onStop,
        // which runs after onPause, so it is set here and in onResume.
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

        AccessibilityServiceActivity activity ;
        CheckBox skipCheckBox;
        TextView bodyTextView;
        View dialogContent;

        activity = this;
        // Inflated with a null parent because the dialog hosts the content view.
        dialogContent = getLayoutInflater().inflate(R.layout.dialog_accessibility, null);
        skipCheckBox = dialogContent.findViewById(R.id.accessibilityService_alwaysSkipCheckBox);
        bodyTextView = dialogContent.findViewById(R.id.store_textView);

        // Lets links in the body text be tapped.
        bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Not cancelable, so back and outside taps leave it open and the two buttons are the way
        // out. A new dialog is built on every start because onStop dismissed and dropped the
        // previous one.
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.accessibility_title)
            .setMessage(R.string.accessibility_body)
            .setCancelable(false)
            .setView(dialogContent)
            .setPositiveButton(
                    R.string.openSettings,
                    (dialog, which) -> activity.onOpenSettingsClicked(dialog, which))
            .setNegativeButton(
                    R.string.skip,
                    (dialog, which) -> activity.onSkipClicked(skipCheckBox, dialog, which))
            .create();
        dialog.show();

    }

    @Override
    protected void onStop() {
        super.onStop();
        dialog.dismiss();
        // Cleared so the next onStart builds a fresh dialog.
        dialog = null;
    }
}

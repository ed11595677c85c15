/*
 * Asks for the draw-over-other-apps permission through a non-cancelable dialog and reports the
 * answer as the activity result. needsOverlayPermission tells callers whether to start this
 * activity. onStart builds and shows the dialog, onPause and onResume hide and reshow it, and
 * onStop dismisses and clears it. Open Settings launches the most specific overlay settings screen
 * that resolves and returns RESULT_OK; Decline returns RESULT_CANCELED. The permission itself is
 * not re-checked here after the user returns.
 */
package com.lanraria.quickstart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanraria.R;
import com.lanraria.ui.LanraRiaToast;

import roboguice.activity.RoboActivity;

public class DrawSystemOverlaysActivity extends RoboActivity {
    Dialog dialog;

    /**
     * Tries four candidates in order: the overlay permission page for this package, the generic
     * overlay permission page, application settings, then main settings. Each of the first three
     * is returned only if PackageManager finds a default activity for it; the main settings intent
     * is returned without a check.
     */
    private static Intent createOverlaySettingsIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();

        Intent result = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.fromParts("package", context.getPackageName(), null));

        if (packageManager.resolveActivity(result, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return result;
        }

        result = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);

        if (packageManager.resolveActivity(result, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return result;
        }

        result = new Intent(Settings.ACTION_APPLICATION_SETTINGS);

        if (packageManager.resolveActivity(result, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return result;
        }

        return new Intent(Settings.ACTION_SETTINGS);
    }

    private void onOpenSettingsClicked(DialogInterface dialog, final int which) {
        Intent startOverlay;

        startOverlay = createOverlaySettingsIntent(this);
        startActivity(startOverlay);

        // The application context keeps the toast valid after finish below.
        LanraRiaToast.makeText(
                getApplicationContext(),
                getString(R.string.overlay_instructions),
                Toast.LENGTH_LONG).show();

        setResult(RESULT_OK);
        finish();
    }

    private void onCancelClicked(DialogInterface dialog, final int which) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public static boolean needsOverlayPermission(Context context) {
        // True while the system does not allow this app to draw overlays.
        return !Settings.canDrawOverlays(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Relies on dialog being set between onStart and onStop, which bracket onPause and
        // onResume.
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

        DrawSystemOverlaysActivity activity;
        TextView bodyTextView;
        View dialogContent;

        activity = this;
        dialogContent = getLayoutInflater().inflate(R.layout.dialog_drawoverlays, null);
        bodyTextView = dialogContent.findViewById(R.id.store_textView);

        // Lets links in the body text be tapped.
        bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Not cancelable, so back and outside taps do not close it and the two buttons are the
        // exits.
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.overlay_title)
            .setMessage(R.string.overlay_body)
            .setCancelable(false)
            .setView(dialogContent)
            .setPositiveButton(
                    R.string.overlay_openSettings,
                    (dialog, which) -> activity.onOpenSettingsClicked(dialog, which))
            .setNegativeButton(
                    R.string.decline,
                    (dialog, which) -> activity.onCancelClicked(dialog, which))
            .create();
        dialog.show();

    }

    @Override
    protected void onStop() {
        super.onStop();
        dialog.dismiss();
        // Dropped so each onStart builds a new dialog.
        dialog = null;
    }

}

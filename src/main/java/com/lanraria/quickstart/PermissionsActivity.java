/*
 * Requests the runtime permissions in requiredPermissions. If any of them is refused, it offers a
 * dialog that sends the user to the app's settings screen. The first onResume asks the system for
 * the missing permissions, and onRequestPermissionsResult records the outcome in two flags. The
 * following onResume then either finishes with RESULT_OK or shows the dialog. A caller uses
 * needsPermissions to skip launching the activity when everything is already granted.
 */
package com.lanraria.quickstart;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanraria.R;
import com.lanraria.ui.LanraRiaToast;

import java.util.ArrayList;
import java.util.List;

import arrays.ArrayUtils;

import roboguice.activity.RoboActivity;

public class PermissionsActivity extends RoboActivity {

    private static String[] requiredPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    static {
        // Appended once at class initialization, so the list has four entries on API 33 and above
        // and five below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requiredPermissions = ArrayUtils.append(requiredPermissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    Dialog dialog;

    /**
     * Stays false until the system answers request code 1. Until then onResume requests
     * permissions; afterwards onResume acts on permissionsDenied.
     */
    boolean permissionRequested = false;


    boolean permissionsDenied = false;

    /**
     * Falls back from the app's own details screen to the application list, and finally to the
     * general settings screen, which is returned without a resolve check.
     */
    private static Intent buildAppSettingsIntent(Context context) {
        PackageManager pm = context.getPackageManager();

        Intent specific = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (pm.resolveActivity(specific, PackageManager.MATCH_DEFAULT_ONLY) != null)
            return specific;

        Intent generic = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
        if (pm.resolveActivity(generic, PackageManager.MATCH_DEFAULT_ONLY) != null)
            return generic;

        return new Intent(Settings.ACTION_SETTINGS);
    }

    /**
     * Collects only the entries not yet granted, keeping their order; returns an empty array when
     * all are granted.
     */
    private static String[] missingPermissions(Context context) {
        List<String> missing = new ArrayList<>(requiredPermissions.length);
        for (String p : requiredPermissions) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        }

        return missing.toArray(new String[0]);
    }

    private static boolean hasAllPermissions(Context context) {
        for (String p : requiredPermissions) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only denials of permissions listed in requiredPermissions count, and a denied entry outside
     * the list is ignored. For example, with CAMERA denied and the rest granted this returns
     * false, while an empty permissions array returns true.
     */
    private static boolean allRequiredGranted(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED &&
                    ArrayUtils.contains(requiredPermissions, permissions[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finishes with RESULT_OK right after opening settings, so the result says nothing about what
     * the user changes there; QuickstartActivity checks needsPermissions again on its next pass.
     */
    private void onGrantClicked(DialogInterface dialogInterface, int id) {
        startActivity(buildAppSettingsIntent(this));
        LanraRiaToast.makeText(
                getApplicationContext(), getString(R.string.permissions_prompt_settings), Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    private void onCancelClicked(DialogInterface dialogInterface, int id) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public static boolean needsPermissions(Context context) {
        return !hasAllPermissions(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dialog.hide();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request code passed in onResume; results for other codes leave both flags
        // unchanged.
        if (requestCode == 1) {
            permissionRequested = true;
            permissionsDenied = !allRequiredGranted(permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!permissionRequested) {
            // Once the system dialog closes, this activity resumes again and the branch below acts
            // on the flags set by the result callback.
            requestPermissions(missingPermissions(this), 1);
        } else {
            if (permissionsDenied) {
                // The dialog was built in onStart, which runs before each onResume.
                dialog.show();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        View view = getLayoutInflater().inflate(R.layout.dialog_permissions, null);
        ((TextView) view.findViewById(R.id.mp_method_1)).setMovementMethod(LinkMovementMethod.getInstance());

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permissions_title)
                .setMessage(R.string.permissions_message)
                .setCancelable(false)
                .setView(view)
                .setPositiveButton(R.string.permissions_grant_permissions, this::onGrantClicked)
                .setNegativeButton(R.string.permissions_cancel, this::onCancelClicked)
                .create();
    }

    @Override
    protected void onStop() {
        super.onStop();
        dialog.dismiss();
        dialog = null;
    }
}

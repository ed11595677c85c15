/*
 * Turns Knox license status broadcasts into three callbacks for a subclass to implement. onReceive
 * matches the action against four known actions, ignoring case, and each handler reads that
 * action's own error-code extra, where 0 counts as success. The legacy license action reports
 * success through onLicenseValid, and the other three through onKnoxLicenseValid. Every failure or
 * unknown broadcast goes to onLicenseError.
 */
package com.lanraria.quickstart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class KnoxLicenseReceiver extends BroadcastReceiver {

    private void handleLicenseStatus(Context context, Intent i) {

        // A missing extra defaults to -1, so an intent that carries no code is reported as an
        // error, not as valid.
        int errorCode = i.getIntExtra("edm.intent.extra.license.errorcode", -1);
        if (errorCode == 0) {
            onLicenseValid(context);
        } else {
            onLicenseError(context, errorCode);
        }
    }

    private void handleSamsungLicenseStatus(Context context, Intent intent) {

        int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", -1);

        if (errorCode == 0) {
            onKnoxLicenseValid(context);
        } else {
            onLicenseError(context, errorCode);
        }
    }

    private void handleKnoxLicenseStatus(Context context, Intent intent) {
        int errorCode = intent.getIntExtra("edm.intent.extra.knox_license.errorcode", -1);

        if (errorCode == 0) {
            onKnoxLicenseValid(context);
        } else {
            onLicenseError(context, errorCode);
        }
    }

    private void handleKnoxLicenseStatusSamsung(Context context, Intent intent) {
        int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1);

        if (errorCode == 0) {
            onKnoxLicenseValid(context);
        } else {
            onLicenseError(context, errorCode);
        }
    }

    private void onIntentReceived(Intent intent) {
        return;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent skips all matching and falls through to the generic error below.
        if (intent != null) {
            onIntentReceived(intent);
            String action = intent.getAction();
            if ("com.samsung.android.knox.intent.action.LICENSE_STATUS".equalsIgnoreCase(action)) {
                handleSamsungLicenseStatus(context, intent);
                return;
            }
            if ("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equalsIgnoreCase(action)) {
                handleKnoxLicenseStatusSamsung(context, intent);
                return;
            }
            if ("edm.intent.action.knox_license.status".equalsIgnoreCase(action)) {
                handleKnoxLicenseStatus(context, intent);
                return;
            }
            if ("edm.intent.action.license.status".equalsIgnoreCase(action)) {
                handleLicenseStatus(context, intent);
                return;
            }
        }
        // Reached for a null intent or any action not matched above; both are reported with the
        // fixed code 102.
        onLicenseError(context, 102);
    }

    /**
     * Called only for the legacy license action when its error code is 0.
     */
    public abstract void onLicenseValid(Context context);
    public abstract void onKnoxLicenseValid(Context context);
    public abstract void onLicenseError(Context context, int errorCode);
}

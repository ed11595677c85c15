package com.lanraria.core;

import android.os.Bundle;

import com.google.inject.Inject;
import com.lanraria.quickstart.LicenseDialog;
import com.lanraria.util.Log;

import roboguice.activity.RoboActivity;

public class LicenseCheckActivity extends RoboActivity {
    @Inject
    private Log srLogger;
    private LicenseDialog licenseDialog;

    /**
     * Reports RESULT_CANCELED to the caller that started this activity for a result.
     */
    public void finishWithoutLicense() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        licenseDialog = new LicenseDialog(this, srLogger);
    }

    @Override
    protected void onPause() {
        // Dismissed before pausing so the dialog does not outlive the activity's window.
        licenseDialog.dismissDialog();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When no license dialog is required, the activity closes at once.
        if (licenseDialog.showIfRequired() == false) {
            finish();
        }
    }
}

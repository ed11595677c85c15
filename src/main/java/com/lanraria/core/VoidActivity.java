package com.lanraria.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * An empty activity that finishes at once; starting it briefly takes the foreground from the
 * kiosk activity.
 */
public class VoidActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
        overridePendingTransition(0, 0);
    }
}

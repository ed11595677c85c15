package com.lanraria.core;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.lanraria.util.Log;

import roboguice.receiver.RoboBroadcastReceiver;

public class LogReceiver extends RoboBroadcastReceiver {
    @Inject public Log log;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        // Missing values default to 20 and 0, and a missing facility becomes "LanraRia".
        int priority = intent.getIntExtra("priority", 20);
        String facility = intent.getStringExtra("facility");
        int type = intent.getIntExtra("type", 0);
        String message = intent.getStringExtra("message");

        if (facility == null)
        {
            facility = "LanraRia";
        }

        log.i(priority, facility, type, message);
    }
}

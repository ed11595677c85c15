package com.lanraria.online.shared;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.sync.ShellResult;

import com.lanraria.online.shared.updater.RootShell;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the shell command given in the "command" extra as root, one at a time, and logs the result.
 * On a device without root the failure is logged. The server extras (machineGuid, host, port ...)
 * that RemoteServiceLauncher adds are not needed for that.
 */
public class RemoteShellService extends Service {
    private static final String TAG = "RemoteShellService";
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent != null ? intent.getStringExtra("command") : null;
        if (command != null) {
            executor.execute(() -> run(command));
        }
        return START_NOT_STICKY;
    }

    private void run(String command) {
        try {
            ShellResult result = RootShell.execute(command);
            if (result.getExitCode() == 0) {
                Log.i(TAG, result.toString());
            } else {
                Log.w(TAG, "Command failed: " + result);
            }
        } catch (Exception e) {
            Log.w(TAG, "Command could not run (no root?): " + command, e);
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

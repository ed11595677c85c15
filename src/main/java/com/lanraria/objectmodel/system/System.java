package com.lanraria.objectmodel.system;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;

import com.google.inject.Inject;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.lanraria.core.ScreenPowerControl;
import com.lanraria.core.ShellExecutor;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.UIThreadInterface;
import com.lanraria.util.ScreenshotManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.joda.time.Duration;

@RPCInterface("system")
public class System {
    private final Context context;
    private final ObjectModel objectModel;
    private final Handler mainHandler;
    private final ScreenshotManager screenshotManager;
    private final ShellExecutor shellExecutor;
    private final ScreenPowerControl powerManager;

    @Inject
    public System(Context context, UIThreadInterface uiThread, ObjectModel objectModel, ShellExecutor shellExecutor, ScreenshotManager screenshotManager, ScreenPowerControl powerManager) {
        this.objectModel = objectModel;
        mainHandler = new Handler(uiThread.getLooper());
        this.shellExecutor = shellExecutor;
        this.screenshotManager = screenshotManager;
        this.powerManager = powerManager;
        this.context = context;
    }

    @RPCMethod("captureScreen")
    public void captureScreen(final String path, final int callbackID, int imgWidth, int imgHeight, int quality, String imgFormat, boolean usingShell) {
        ScreenshotManager.ScreenshotRequest request = new ScreenshotManager.ScreenshotRequest();
        request.Format = imgFormat;
        request.Quality = Integer.toString(quality);
        request.Width = imgWidth;
        request.Height = imgHeight;
        request.Width2 = 0;
        request.Height2 = 0;

        // Writes the first display's image to the given path
        ScreenshotManager.ScreenshotCallback scCallback = info -> {
            if (info == null) {
                objectModel.sendCallback(callbackID, null, "null");
                return;
            }

            File f = new File(path);
            if (info.Data.length > 0) {
                ScreenshotManager.ScreenshotData data = info.Data[0];
                if (data.Big == null) {
                    objectModel.sendCallback(callbackID, null, "no content");
                    return;
                }
                byte[] buffer = Base64.decode(data.Big, Base64.DEFAULT);
                try {
                    FileOutputStream output = new FileOutputStream(f);
                    try {
                        output.write(buffer);
                        objectModel.sendCallback(callbackID, null);
                    } catch (IOException e) {
                        objectModel.sendCallback(callbackID, null, "write error");
                    } finally {
                        try {
                            output.close();
                        } catch (IOException e) {

                        }
                    }
                } catch (FileNotFoundException e) {
                    objectModel.sendCallback(callbackID, null, "file not found");
                }
            } else {
                objectModel.sendCallback(callbackID, null, "no display");
            }
        };

        if (usingShell) {
            screenshotManager.captureViaShell(request, scCallback);
        } else {
            screenshotManager.capture(request, scCallback);
        }
    }

    @RPCMethod("execute")
    public void execute(String cmd, int callbackID, Boolean runAsRoot, int timeoutInMs) {
        final ShellExecutor.ShellCommandResult r = shellExecutor.execute(runAsRoot, Duration.millis(timeoutInMs), mainHandler, cmd);
        r.setCompletionCallback(() -> {
            if (r.hasError()) {
                Throwable e = null;
                if (r.getStartupError() != null) {
                    e = r.getStartupError();
                } else {
                    e = r.getExecutionError();
                }
                objectModel.sendCallback(callbackID, null, e.getMessage());
                return;
            }
            objectModel.sendCallback(callbackID, null, null, r.getExitCode(), r.getStdout(), r.getStderr());
        });
    }

    @RPCMethod("getLocaleCountry")
    public String getLocaleCountry() {
        return Locale.getDefault().getCountry();
    }

    @RPCMethod("getLocaleLanguage")
    public String getLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @RPCMethod("login")
    public void login() {
        Intent intent = new Intent("com.lanraria.android.watchdog.LOGIN");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    @RPCMethod("logout")
    public void logout() {
        Intent intent = new Intent("com.lanraria.android.watchdog.LOGOUT");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    @RPCMethod("restart")
    public void restart() {
        powerManager.reboot();
    }

    @RPCMethod("setLocale")
    public boolean setLocale(String language, String country) {
        try {
            CustomDeviceManager.getInstance().getSettingsManager().setSystemLocale(language, country);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    @RPCMethod("shutdown")
    public void shutdown() {
        powerManager.shutdown();
    }
}

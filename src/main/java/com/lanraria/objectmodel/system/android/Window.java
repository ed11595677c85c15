package com.lanraria.objectmodel.system.android;

import android.view.View;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.lanraria.core.ContextProvider2;
import com.lanraria.core.WindowController;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.watchdog.StatusBarComponent;

@RPCInterface("system.android.window")
public class Window {
    final WindowController windowProvider;
    final ContextProvider2 contextProvider;

    @Inject
    public Window(WindowController windowProvider, ContextProvider2 contextProvider) {
        this.windowProvider = windowProvider;
        this.contextProvider = contextProvider;
    }

    @RPCMethod("statusBarHeight")
    @MethodRunOnUIThread
    public int getStatusBarHeight() {
        return StatusBarComponent.getStatusBarHeight(contextProvider.getContext());
    }

    @RPCMethod("immersive")
    @MethodRunOnUIThread
    @MethodAccessibleUnlicensed
    public boolean getImmersive() {
        return (windowProvider.getScreenMode() & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)) == (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @RPCMethod("immersive")
    @MethodRunOnUIThread
    @MethodAccessibleUnlicensed
    public void setImmersive(boolean value) {
        if (value) {
            windowProvider.setScreenMode(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            windowProvider.clearScreenMode(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @RPCMethod("lowProfile")
    @MethodRunOnUIThread
    @MethodAccessibleUnlicensed
    public boolean getLowProfile() {
        return (windowProvider.getScreenMode() & View.SYSTEM_UI_FLAG_LOW_PROFILE) == View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }

    @RPCMethod("lowProfile")
    @MethodRunOnUIThread
    @MethodAccessibleUnlicensed
    public void setLowProfile(boolean value) {
        if (value) {
            windowProvider.setScreenMode(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            windowProvider.clearScreenMode(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @RPCMethod("fullscreen")
    @MethodRunOnUIThread
    @MethodAccessibleUnlicensed
    public boolean getFullscreen() {
        return (windowProvider.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    @RPCMethod("fullscreen")
    @MethodRunOnUIThread
    @MethodAccessibleUnlicensed
    public void setFullscreen(boolean value) {
        if (value) {
            windowProvider.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            windowProvider.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}

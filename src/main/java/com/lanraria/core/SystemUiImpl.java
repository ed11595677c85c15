/*
 * Holds a set of system UI visibility flags and keeps them applied to an attached window's decor
 * view. attachWindow must come before setScreenMode or clearScreenMode, since both use the window.
 * The flags are reapplied on each global layout and whenever the system reports a visibility
 * change, so the system's own changes are undone after they happen.
 */
package com.lanraria.core;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.google.inject.Inject;

public class SystemUiImpl implements WindowController {
    private Window window;
    private int systemUiFlags;

    @Inject
    public SystemUiImpl() {
    }

    private void applyDecorFlags() {
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(systemUiFlags);
    }

    private void applyFlagsToView(View rootView) {
        rootView.setSystemUiVisibility(systemUiFlags);
    }

    /**
     * Posting delays the reapply until the current visibility callback has returned.
     */
    private void onVisibilityChanged(View rootView, int visibility) {
        rootView.post(() -> applyFlagsToView(rootView));
    }

    private void reapplyFlags(View rootView) {
        rootView.setSystemUiVisibility(systemUiFlags);
    }

    private void watchLayout() {
        View decorView = window.getDecorView();
        ViewTreeObserver treeObserver = decorView.getViewTreeObserver();
        // Each attachWindow call adds another layout listener, and none is removed here.
        treeObserver.addOnGlobalLayoutListener(this::applyDecorFlags);
    }

    /**
     * Calling this again replaces the single visibility listener but posts another reapply each
     * time.
     */
    private void attachListeners() {
        View decorView = window.getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> onVisibilityChanged(decorView, visibility));
        decorView.post(() -> reapplyFlags(decorView));
    }

    @Override
    public int getScreenMode() {
        return systemUiFlags;
    }

    @Override
    public void setScreenMode(int mode) {
        // OR only adds bits, so flags set earlier stay set until clearScreenMode removes them.
        systemUiFlags |= mode;
        attachListeners();
    }

    @Override
    public void attachWindow(Window window) {
        this.window = window;
        attachListeners();
        watchLayout();
    }

    @Override
    public void clearScreenMode(int mode) {
        systemUiFlags &= ~mode;
        attachListeners();
    }

    @Override
    public Window getWindow() {
        return window;
    }
}

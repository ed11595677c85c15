/*
 * Reports user activity to registered listeners from three sources: touches on a window overlay,
 * accessibility events of interaction types, and UserTouchEvent posts. The last two arrive through
 * the EventBus that the constructor subscribes to. The overlay is added only when the app may draw
 * overlays; otherwise the constructor returns early, leaving overlayView null and only the bus
 * sources active. Every source funnels into notifyListeners, which calls handleUserActivity on
 * each listener under the list's lock; nothing here ever reports idle.
 */
package com.lanraria.activitytracker;

import activitytracker.ActivityDeactivator;
import activitytracker.UserActivityListener;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import android.content.Context;
import android.graphics.PixelFormat;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import com.google.inject.Inject;
import com.lanraria.events.UserTouchEvent;
import com.lanraria.objectmodel.ui.SystemDialog;

import java.util.ArrayList;
import java.util.List;

public class ScreensaverUserInteractionDeactivator implements ActivityDeactivator {
	
    private final List<UserActivityListener> listeners = new ArrayList<UserActivityListener>();
    
    private final WindowManager windowManager;    
    
    /**
     * Null when overlay permission is missing; dispose checks for this before removing the view.
     */
    View overlayView;
    private final EventBus eventBus;
    
    @Inject
    public ScreensaverUserInteractionDeactivator(WindowManager windowManager, Context context, EventBus eventBus) {
        this.eventBus = eventBus;
        this.windowManager = windowManager;
        // Done before the permission check, so bus events still arrive when the overlay cannot be
        // shown.
        eventBus.register(this);
        if (!Settings.canDrawOverlays(context)) {
            Log.e("Screensaver", "no permission to draw overlay");
            return;
        }
        
        // Not focusable and watching outside touches, so the overlay takes no key input and is
        // still told about touches that land elsewhere on screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                SystemDialog.DIALOG_TYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        
        overlayView = new FrameLayout(context);
        overlayView.setOnTouchListener(this::onOverlayTouch);
        windowManager.addView(overlayView, params);
    }
    
    private void notifyListeners() {
        synchronized (listeners) {
            for (UserActivityListener listener : listeners) {
                listener.handleUserActivity();
            }
        }
    }

    private boolean onOverlayTouch(View v, MotionEvent e) {
        notifyListeners();
        // Returning false leaves the touch unconsumed, so it is only observed here.
        return false;
    }

    @Override
    public void dispose() {
        eventBus.unregister(this);
        if (overlayView != null) {
            windowManager.removeView(overlayView);
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void register(UserActivityListener listener) {
        synchronized (listeners) {
            // There is no duplicate check: a listener added twice is notified twice per event.
            listeners.add(listener);
        }
    }

    @Override
    public void unregister(UserActivityListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Subscribe
    public void handleAccessibilityEvent(AccessibilityEvent e) {
        // Only these interaction-related event types count; any other type falls to default and is
        // ignored.
        switch (e.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
            case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
            case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START:
            case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END:
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                notifyListeners();
                break;
            default:
                //no action
        }
    }
    
    @Subscribe
    public void handleUserTouchEvent(UserTouchEvent e) {
        notifyListeners();
    }
}

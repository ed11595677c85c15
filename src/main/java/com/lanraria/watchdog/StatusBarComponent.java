/*
 * Overlays the status bar area, dismisses the power menu and keeps WLAN on as one watchdog task.
 * The constructor adds a full-width overlay as tall as the status bar at the top of the screen,
 * which rebroadcasts its touches inside the app, and it listens for dialog-close broadcasts.
 * run(), called by the scheduler and by accessibility events from the EventBus, collapses the
 * status bar and turns WLAN back on as configured. destroy() removes the event bus, receiver and
 * window registrations that the constructor made.
 */
package com.lanraria.watchdog;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.lanraria.objectmodel.ui.SystemDialog;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

public class StatusBarComponent implements WatchDogTask {
	private final EventBus eventBus;
	private final WatchdogConfig watchdogSettings;
	private final WifiManager wifiManager;
	private final LinearLayout statusBarView;
	final Context context;
	private final WindowManager windowManager;
	private final BroadcastReceiver closeDialogReceiver;
	/**
	 * Stays null when StatusBarCollapser.create throws ClassNotFoundException, and run() then
	 * skips collapsing.
	 */
	private StatusBarCollapser statusBarHelper;

	@SuppressLint("ClickableViewAccessibility")
	StatusBarComponent(Context context, EventBus eventBus, WatchdogConfig watchdogSettings) {
		this.watchdogSettings = watchdogSettings;
		this.eventBus = eventBus;
		this.context = context;
		try {
			statusBarHelper = StatusBarCollapser.create(context);
		} catch (ClassNotFoundException ignored) {
		}
		eventBus.register(this);
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		closeDialogReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String reason = intent.getStringExtra("reason");
				// Only closes triggered by the power menu ("globalactions") get a response. The
				// broadcasts sent here carry no reason extra, so they do not trigger this branch
				// again.
				if (reason != null && reason.equals("globalactions")) {
					StatusBarComponent.this.context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
					// Repeats the close five more times, 20 ms apart, on a separate thread so
					// onReceive returns at once; an interrupted sleep is ignored and the loop goes
					// on.
					new Thread(() -> {
						sendCloseDialogsRepeatedly();
					}).start();
				}
			}

			private void sendCloseDialogsRepeatedly() {
				for (int i = 0; i < 5; ++i) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException ignored) {
					}
					StatusBarComponent.this.context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
				}
			}
		};
		ContextCompat.registerReceiver(context, closeDialogReceiver, new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS"), ContextCompat.RECEIVER_EXPORTED);
		// The window is as wide as the screen and as tall as getStatusBarHeight, pinned
		// top-center. It takes no focus and lets touches outside it pass to other windows.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				getStatusBarHeight(context),
				SystemDialog.DIALOG_TYPE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		statusBarView = new LinearLayout(context);

		statusBarView.setOnTouchListener((view, event) -> {
			// Extracts the pointer index from the action. Only events for pointer index 0 are
			// rebroadcast, limited to this package, and returning false leaves the event
			// unconsumed.
			if ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0) {
				Intent intent = new Intent("com.lanraria.android.watchdog.STATUS_BAR_CLICKED");
				intent.setPackage(context.getPackageName());
				intent.putExtra("x", event.getX());
				intent.putExtra("y", event.getY());
				intent.putExtra("action", event.getAction());
				intent.putExtra("eventTime", event.getEventTime());
				intent.putExtra("downTime", event.getDownTime());
				context.sendBroadcast(intent);
			}
			return false;
		});
		// If adding the window fails, the event bus and receiver registrations made above are
		// undone before rethrowing, so no half-built component stays registered.
		try {
			windowManager.addView(statusBarView, layoutParams);
		} catch (RuntimeException e) {
			eventBus.unregister(this);
			context.unregisterReceiver(closeDialogReceiver);
			throw e;
		}
	}

	/**
	 * Reads the platform's status_bar_height dimension and returns 0 when the identifier is not
	 * found, which gives a zero-height overlay.
	 */
	public static int getStatusBarHeight(Context context) {
		int statusBarHeight = 0;
		int statusBarResource = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (statusBarResource > 0) {
			statusBarHeight = context.getResources().getDimensionPixelSize(statusBarResource);
		}
		return statusBarHeight;
	}

	@Override
	public void destroy() {
		eventBus.unregister(this);
		context.unregisterReceiver(closeDialogReceiver);
		windowManager.removeView(statusBarView);
	}

	@Subscribe
	public void handleAccessibilityEvent(AccessibilityEvent event) {
		// Window changes, clicks, focus changes and content changes trigger an immediate pass
		// instead of waiting for the next scheduler tick.
		switch (event.getEventType()) {
			case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
			case AccessibilityEvent.TYPE_VIEW_CLICKED:
			case AccessibilityEvent.TYPE_VIEW_FOCUSED:
			case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
				run();
				break;
		}
	}

	@Override
	public void run() {
		if (watchdogSettings.isCollapseStatusBar() && statusBarHelper != null) {
			statusBarHelper.collapse();
		}
		if (watchdogSettings.isEnableWlan() && !wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}
}

/*
 * Turns a clockwise tap around the four screen corners, made outside this overlay window, into a
 * callback. Each outside touch is mapped to a corner code and written into a four-slot ring. After
 * each write the ring is checked for a complete rotation, and on a match the registered Runnable
 * runs and the ring is reset.
 */
package com.lanraria.watchdog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lanraria.objectmodel.ui.SystemDialog;

import java.util.Arrays;

public class GestureOverlayView extends RelativeLayout {
	final WindowManager windowManager;
	final WindowManager.LayoutParams layoutParams;
	Runnable gestureListener;
	/**
	 * Ring of the last four corner codes: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left,
	 * and -1 for any other spot.
	 */
	final int[] cornerSequence = new int[4];
	int cornerIndex;

	public GestureOverlayView(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				SystemDialog.DIALOG_TYPE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
	}

	/**
	 * Reads from slot 0 and accepts any rotation of 0,1,2,3, such as [2,3,0,1], because the write
	 * position keeps moving around the ring; a -1 in any slot fails.
	 */
	private boolean isSequenceComplete() {
		int next = cornerSequence[0];
		if (next < 0) {
			return false;
		}
		for (int i : cornerSequence) {
			if (i != next) {
				return false;
			}
			next++;
			next %= cornerSequence.length;
		}
		// Clearing the ring stops the same four taps from firing the listener again.
		Arrays.fill(cornerSequence, -1);
		return true;
	}

	void recordCorner(MotionEvent event) {
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// Normalizes to the 0..1 range so a corner is the outer quarter of each axis; for example,
		// x 100 on a 1080-wide screen gives 0.09, which counts as left.
		final float x = event.getRawX() / metrics.widthPixels;
		final float y = event.getRawY() / metrics.heightPixels;
		cornerSequence[cornerIndex] = -1;
		if (y < 0.25) {
			if (x < 0.25) {
				cornerSequence[cornerIndex] = 0;
			} else if (x > 0.75) {
				cornerSequence[cornerIndex] = 1;
			}
		} else if (y > 0.75) {
			if (x < 0.25) {
				cornerSequence[cornerIndex] = 3;
			} else if (x > 0.75) {
				cornerSequence[cornerIndex] = 2;
			}
		}
		cornerIndex = (cornerIndex + 1) % cornerSequence.length;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
			recordCorner(event);
			if (isSequenceComplete() && gestureListener != null) {
				gestureListener.run();
			}
		}
		return super.onTouchEvent(event);
	}

	public void setGestureListener(Runnable gestureListener) {
		this.gestureListener = gestureListener;
	}
}

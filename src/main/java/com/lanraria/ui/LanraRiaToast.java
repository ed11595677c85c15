/*
 * Builds Toasts centred on screen and shifted vertically by offset pixels. The resource-id and
 * text overloads pass through to the four-argument form with offset 0. The caller still has to
 * call show().
 */
package com.lanraria.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class LanraRiaToast {

	public static Toast makeText(Context context, int resId, int duration) {
		return makeText(context, context.getString(resId), duration);
	}
	
	public static Toast makeText(Context context, CharSequence text, int duration) {
		return makeText(context, text, duration, 0);
	}

	public static Toast makeText(Context context, CharSequence text, int duration,
			int offset) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER, 0, offset);
		return toast;
	}
}

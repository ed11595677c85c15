/*
 * Watches the emergency screen's root view. Once it is attached to a window, the start counter is
 * set inactive, and one second later VoidActivity is started from the activity; detaching does
 * nothing.
 */
package com.lanraria.core;

import android.content.Intent;
import android.view.View;

class WindowAttachListener implements View.OnAttachStateChangeListener {
    final LanraRiaActivity activity;

    WindowAttachListener(LanraRiaActivity lanraRiaActivity) {
        this.activity = lanraRiaActivity;
    }

    private void startVoidActivity() {
        this.activity.startActivity(new Intent(this.activity, VoidActivity.class));
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        this.activity.startCounter.setActive(false);
        view.postDelayed(() -> this.startVoidActivity(), 1000L);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}

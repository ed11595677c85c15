/*
 * Declares sending ordinary or sticky broadcasts, removing sticky ones, and registering or
 * unregistering receivers.
 */
package com.lanraria.core;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public interface BroadcastSender {
    void sendBroadcast(Intent intent, boolean sticky);

    void removeStickyBroadcast(Intent intent);

    void unregisterReceiver(BroadcastReceiver receiver);

    Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter);
}

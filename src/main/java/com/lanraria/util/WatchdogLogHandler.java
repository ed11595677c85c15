/*
 * Forwards each Log event it receives from a Guava EventBus to LogReceiver as a broadcast Intent,
 * carrying priority, type, message and the tag under the key "facility".
 */
package com.lanraria.util;

import com.google.common.eventbus.Subscribe;

import android.content.Context;
import android.content.Intent;

import com.lanraria.core.LogReceiver;

public class WatchdogLogHandler {
    
    Context context;
    
    public WatchdogLogHandler(Context context) {
        this.context = context;
    }
    
    @Subscribe
    public void onLogEvent(Log.LogEvent ev) {
        Intent intent = new Intent(context, LogReceiver.class);
        intent.putExtra("priority", ev.priority);
        intent.putExtra("type", ev.type);
        intent.putExtra("facility", ev.tag);
        intent.putExtra("message", ev.message);
        context.sendBroadcast(intent);
    }

}

package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers runtime receivers with their export flag (Context.RECEIVER_EXPORTED or
 * RECEIVER_NOT_EXPORTED), which Android 8 and later take.
 */
public final class ReceiverRegistrar {

    private ReceiverRegistrar() {
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }
}

/*
 * Implements BroadcastSender on one Context read from ContextProvider2 in the constructor, so
 * later changes to the provider's context never reach this instance. The sticky flag selects the
 * sticky or the ordinary send, and registration goes through ReceiverRegistrar.
 */
package com.lanraria.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.inject.Inject;

import compat.ReceiverRegistrar;

public class BroadcastSenderImpl implements BroadcastSender {

    private final Context context;

    @Inject
    public BroadcastSenderImpl(ContextProvider2 contextProvider) {
        this.context = contextProvider.getContext();
    }

    @Override
    public void sendBroadcast(Intent intent, boolean sticky) {
        if (sticky)
            context.sendStickyBroadcast(intent);
        else
            context.sendBroadcast(intent);
    }

    @Override
    public void removeStickyBroadcast(Intent intent) {
        context.removeStickyBroadcast(intent);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        this.context.unregisterReceiver(receiver);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Passes Context.RECEIVER_EXPORTED, the platform flag that marks a receiver as reachable
        // by broadcasts from other apps.
        return ReceiverRegistrar.registerReceiver(context, receiver, filter, Context.RECEIVER_EXPORTED);
    }

}

/*
 * Relays connectivity changes from the event bus to registered callback ids. The constructor
 * registers this object with the EventBus so the @Subscribe handler receives each
 * ConnectivityChangedEvent, and dispose unregisters it. Each event's connected value is sent to
 * every registered id.
 */
package com.lanraria.objectmodel.system;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.events.ConnectivityChangedEvent;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.ArrayList;
import java.util.List;

@RPCInterface("system.network")
public class Network implements Disposable {

    private final List<Integer> connectivityChangedListeners;
    final EventBus eventBus;
    final ObjectModel objectModel;


    @Inject
    public Network(EventBus eventBus, ObjectModel objectModel)
    {
        this.eventBus = eventBus;
        this.objectModel = objectModel;
        this.connectivityChangedListeners = new ArrayList<Integer>();

        eventBus.register(this);
    }

    @Override
    @RPCHideMethod
    public void dispose() {
        eventBus.unregister(this);
    }

    @Subscribe
    @RPCHideMethod
    public void handleConnectivityChangedEvent(ConnectivityChangedEvent evt)
    {
        List<Integer> listeners;
        synchronized (connectivityChangedListeners)
        {
            // The ids are copied under the lock and callbacks are sent outside it, so registering
            // or unregistering during dispatch neither waits on callbacks nor changes this round.
            listeners = new ArrayList<Integer>(connectivityChangedListeners);
        }
        for (int listener: listeners)
        {
            objectModel.sendCallback(listener, null, evt.connected);
        }
    }

    public void registerConnectivityChangedListener(int callbackId)
    {
        synchronized (connectivityChangedListeners)
        {
            connectivityChangedListeners.add(callbackId);
        }
    }

    public void unregisterConnectivityChangedListener(int callbackId)
    {
        synchronized (connectivityChangedListeners)
        {
            // valueOf makes this remove the id itself, not the element at that index.
            connectivityChangedListeners.remove(Integer.valueOf(callbackId));
        }
    }
}

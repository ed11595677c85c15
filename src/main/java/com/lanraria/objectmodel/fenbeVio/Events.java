/*
 * Turns numeric status codes from RPC callers into StatusEvent objects and posts them on the
 * shared Guava EventBus, with an optional message and an optional integer payload.
 */
package com.lanraria.objectmodel.fenbeVio;

import com.google.common.eventbus.EventBus;
import events.StatusEvent;

import com.google.inject.Inject;
import com.lanraria.rpc.RPCInterface;

@RPCInterface("fenbeVio.events")
public class Events {

    final EventBus eventBus;

    @Inject
    public Events(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * Each overload converts the code with StatusEventType.fromCode before posting, so the set of
     * accepted codes is whatever that method accepts.
     */
    public void sendStatus(int type) {
        eventBus.post(new StatusEvent(StatusEvent.StatusEventType.fromCode(type)));
    }

    public void sendStatus(int type, String message) {
        eventBus.post(new StatusEvent(StatusEvent.StatusEventType.fromCode(type), message));
    }

    public void sendStatus(int type, String message, int data) {
        eventBus.post(new StatusEvent(StatusEvent.StatusEventType.fromCode(type), message, data));
    }
}

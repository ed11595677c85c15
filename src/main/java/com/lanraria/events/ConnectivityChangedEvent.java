/*
 * Event whose public connected flag stays false until a caller sets it after construction.
 */
package com.lanraria.events;

import java.util.EventObject;

public class ConnectivityChangedEvent extends EventObject {
    public boolean connected;

    public ConnectivityChangedEvent(Object source) {
        super(source);
    }
}

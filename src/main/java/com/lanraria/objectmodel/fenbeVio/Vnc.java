/*
 * Notifies RPC clients when a VNC session event occurs. Clients add or remove integer callback
 * IDs. A separate handler object subscribed to the event bus calls back every registered ID on
 * each VncSessionEvent, and dispose unsubscribes that handler.
 */
package com.lanraria.objectmodel.fenbeVio;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.events.VncSessionEvent;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.HashSet;
import java.util.Set;

@RPCInterface("fenbeVio.vnc")

public class Vnc implements Disposable {
  /**
   * Being a set, registering the same ID twice stores it once, and one unregister call removes it.
   */
  final Set<Integer> sessionStartedListeners = new HashSet<Integer>();

  final EventBus eventBus;
  final ObjectModel objectModel;

  @Inject
  public Vnc(
    EventBus eventBus,
    ObjectModel objectModel
  ) {

    this.eventBus = eventBus;
    this.objectModel = objectModel;

    eventHandlers = new EventHandlers();
    eventBus.register(eventHandlers);
  }

  @Override
  @RPCHideMethod
  public void dispose() {
    eventBus.unregister(eventHandlers);
  }

  final EventHandlers eventHandlers;

  public class EventHandlers {
    @Subscribe
    public void handleVncSessionEventEvent(VncSessionEvent event) {
      // Callbacks carry no arguments, and the event's contents are not inspected.
      for (int sessionStartedListener : sessionStartedListeners) {
        objectModel.sendCallback(sessionStartedListener, null);
      }
    }
  }

  public void registerSessionStartedListener(int id) {
    sessionStartedListeners.add(id);
  }

  public void unregisterSessionStartedListener(int id) {
    sessionStartedListeners.remove(id);
  }
}

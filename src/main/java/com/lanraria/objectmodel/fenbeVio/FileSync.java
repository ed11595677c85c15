/*
 * Relays completed sync tasks from the EventBus to RPC callers: the constructor subscribes this
 * object, each SyncTaskCompletedEvent becomes one callback per registered listener id carrying the
 * sync name and destination directory, and dispose unsubscribes. The listener list is guarded by
 * its own monitor, so ids may be added or removed on other threads while events are delivered.
 */
package com.lanraria.objectmodel.fenbeVio;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.fenbevio.filesync.SyncTaskCompletedEvent;

import java.util.ArrayList;
import java.util.List;

@RPCInterface("fenbeVio.fileSync")
public class FileSync implements Disposable {
    /**
     * Callback ids kept as plain list entries: registering the same id twice makes it receive each
     * event twice.
     */
    final List<Integer> syncCompletedListeners = new ArrayList<>();

    private final ObjectModel objectModel;
    private final EventBus eventBus;

    @Inject
    public FileSync(ObjectModel objectModel, EventBus eventBus){
        this.objectModel = objectModel;
        this.eventBus = eventBus;
        eventBus.register(this);
    }

    @Override
    @RPCHideMethod
    public void dispose() {
        eventBus.unregister(this);
    }

    private void fireSyncTaskStateChangedEvent(String syncName, String destinationDir)
    {
        synchronized (syncCompletedListeners) {
            for (int listener : syncCompletedListeners)
                objectModel.sendCallback(listener, null, syncName, destinationDir);
        }
    }

    @Subscribe
    public void handleSyncTaskStateChangedEvent(SyncTaskCompletedEvent event)
    {
        fireSyncTaskStateChangedEvent(event.getSyncName(), event.getSyncTask().DestinationDir);
    }

    public void registerSyncCompletedListener(int listener) {
        synchronized (syncCompletedListeners) {
            syncCompletedListeners.add(listener);
        }
    }

    public void unregisterSyncCompletedListener(int listener) {
        synchronized(syncCompletedListeners) {
            // Boxing is needed here, because remove(int) would treat the id as a list index; only
            // the first matching entry is removed.
            syncCompletedListeners.remove(Integer.valueOf(listener));
        }
    }
}

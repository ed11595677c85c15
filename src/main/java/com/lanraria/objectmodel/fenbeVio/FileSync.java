package com.lanraria.objectmodel.fenbeVio;

import com.google.common.eventbus.Subscribe;

import com.google.inject.Inject;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.fenbevio.filesync.SyncTaskCompletedEvent;

import java.util.ArrayList;
import java.util.List;

@RPCInterface("fenbeVio.fileSync")
public class FileSync {
    final List<Integer> syncCompletedListeners = new ArrayList<>();

    private final ObjectModel objectModel;

    @Inject
    public FileSync(ObjectModel objectModel){
        this.objectModel = objectModel;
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
            syncCompletedListeners.remove(Integer.valueOf(listener));
        }
    }
}

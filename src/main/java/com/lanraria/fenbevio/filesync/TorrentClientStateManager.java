/*
 * Stores, reads and removes TorrentPeerState values in the blackboard that the manager returns for
 * one fixed prefix. Each call fetches that blackboard, does a single operation and closes it in a
 * finally block, even when the operation throws. As a result no blackboard stays open between
 * calls, and close has nothing to release.
 */
package com.lanraria.fenbevio.filesync;

import com.lanraria.fenbevio.blackboard.BlackboardInterface;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;

import org.joda.time.Duration;

import validation.ArgumentChecks;

public class TorrentClientStateManager {

    private BlackboardManagerInterface blackboardManager;
    private final String prefix;

    public TorrentClientStateManager(BlackboardManagerInterface blackboardManager, String prefix) {
        ArgumentChecks.checkNotNull(blackboardManager, "blackboardManager");
        ArgumentChecks.checkNotEmpty(prefix, "prefix");

        this.blackboardManager = blackboardManager;
        this.prefix = prefix;
    }

    public TorrentPeerState GetValue(String key) {
        BlackboardInterface bb = blackboardManager.Get(prefix);
        try {
            // The stored value is cast, so an entry of another type under this key throws
            // ClassCastException.
            return (TorrentPeerState) bb.GetNValue(key);
        } finally {
            bb.Close();
        }
    }

    public void Remove(String key) {
        BlackboardInterface bb = blackboardManager.Get(prefix);
        try {
            bb.Remove(key);
        } finally {
            bb.Close();
        }
    }

    public void Set(String key, TorrentPeerState value, Duration ttl) throws Exception {
        BlackboardInterface bb = blackboardManager.Get(prefix);
        try {
            bb.Set(key, value, ttl);
        } finally {
            bb.Close();
        }
    }

    public void close() {
    }
}

package com.lanraria.fenbevio.blackboard;

import java.util.EnumSet;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Gives access to the blackboard store and tells registered handlers about changes to it.
 * Keys given here are absolute.
 */
public interface BlackboardManagerInterface {

    interface BlackboardChangeHandler {
        void Handle(BlackboardInterface sender, BlackboardChangeType type, String key, Expirable oldItem, Expirable newItem);
    }

    /** A view under the given key prefix; null gives the whole blackboard. The caller closes it. */
    BlackboardInterface Get(String prefix);

    TrackedBlackboardInterface GetTracked(String prefix);

    <T> T GetNValue(String key);

    void Set(String key, Object value) throws BlackboardException;

    void Remove(String key);

    boolean CmpNSetValue(String key, Object value) throws BlackboardException;

    /**
     * Writes the value when it differs from the stored one, or when the stored expiration time is
     * more than maxExpirationDiff away from the given one.
     */
    boolean CmpNSetItem(String key, Object value, DateTime expirationTime, Duration maxExpirationDiff) throws BlackboardException;

    void AddChangeHandler(String prefix, EnumSet<BlackboardChangeType> types, BlackboardChangeHandler handler);

    void RemoveChangeHandler(BlackboardChangeHandler handler);

    /** Writes everything to storage and releases the store until its next use. */
    void Flush();
}

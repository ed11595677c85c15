package com.lanraria.fenbevio.blackboard;

import java.util.Collection;

import org.joda.time.Duration;

/**
 * A view of the blackboard under one key prefix. Keys are given relative to that prefix.
 */
public interface BlackboardInterface extends AutoCloseable {

    void ApplyChanges(long version, Iterable<BlackboardPair> changes) throws BlackboardException;

    boolean CmpNSetValue(String key, Object value) throws BlackboardException;

    boolean ContainsKey(String key);

    Iterable<BlackboardPair> FindAll(String keySearchPattern) throws BlackboardException;

    Iterable<BlackboardPair> FindExpired() throws BlackboardException;

    Expirable GetN(String key);

    <T> T GetNValue(String key);

    Collection<String> Keys();

    void Remove(String key);

    void RemoveAll(String keySearchPattern) throws BlackboardException;

    void RemoveAppliedVersion();

    void RemoveExpired();

    void Set(String key, Object value, Duration expiresIn) throws BlackboardException;

    void Set(String key, Expirable item) throws BlackboardException;

    void SetValue(String key, Object value) throws BlackboardException;

    <T> boolean TryGet(String key, Ref<Expirable<T>> item);

    boolean TryGetAppliedVersion(Ref<Long> version);

    <T> boolean TryGetValue(String key, Ref<T> value);

    Collection<Expirable> Values() throws BlackboardException;

    void Close();

    @Override
    void close();
}

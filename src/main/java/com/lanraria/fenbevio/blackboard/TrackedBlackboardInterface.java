package com.lanraria.fenbevio.blackboard;

import java.util.Collection;

/**
 * A blackboard that keeps a version with every change, so that changes can be read since a version.
 */
public interface TrackedBlackboardInterface extends BlackboardInterface {

    boolean TryGetChanges(Long fromVersion, Ref<Long> lastVersion, Ref<Collection<BlackboardPair>> changes) throws BlackboardException;

    int RemoveDeletionChanges(Long beforeVersion) throws BlackboardException;
}

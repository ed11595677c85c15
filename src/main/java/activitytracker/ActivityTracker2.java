/*
 * Contract for a disposable tracker that is itself a UserActivityListener, exposing enabled
 * activity sources, an idle timeout, a session id, numbered locks and active or idle queries.
 */
package activitytracker;

import lifecycle.Disposable;

import java.util.Set;
import java.util.UUID;

public interface ActivityTracker2 extends Disposable, UserActivityListener {
    void setEnabledActivitySources(Set<String> sources);

    Set<String> getActivitySources();

    Set<String> getEnabledActivitySources();

    UUID getSessionId();

    long getIdleTimeout();

    void setIdleTimeout(long idleTimeout);

    int acquireLock();

    void releaseLock(int lockId);

    boolean isActive();

    boolean isIdle();

    void reset();
}

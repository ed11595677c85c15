package activitytracker;

import lifecycle.Disposable;

/**
 * isEnabled decides whether DeactivatorRegistry keeps this instance at all.
 */
public interface ActivityDeactivator extends Disposable {
    void register(UserActivityListener activityTracker2);

    void unregister(UserActivityListener activityTracker2);

    boolean isEnabled();
}

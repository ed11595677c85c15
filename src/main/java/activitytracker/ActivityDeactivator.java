/*
 * Disposable activity source that takes UserActivityListener registrations and reports whether it
 * is enabled.
 */
package activitytracker;

import lifecycle.Disposable;

public interface ActivityDeactivator extends Disposable {
    void register(UserActivityListener listener);

    void unregister(UserActivityListener listener);

    boolean isEnabled();
}

/*
 * Callbacks through which activity sources report user activity or idleness.
 */
package activitytracker;

public interface UserActivityListener {
    void handleUserActivity(Object... params);

    void handleUserIdle(Object... params);
}

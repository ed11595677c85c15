/*
 * Immutable event recording the active flag; ActivityTrackerImpl posts it with its idle tick count
 * as timestamp.
 */
package activitytracker;

public class ActiveStateChange {
    ActiveStateChange(boolean active, long timestamp) {
        this.active = active;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean isActive() {
        return active;
    }

    private final long timestamp;
    private final boolean active;
}

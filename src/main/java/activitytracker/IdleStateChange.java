/*
 * Immutable event posted when the tracker's idle flag flips; timestamp holds the idle tick count
 * then.
 */
package activitytracker;

public class IdleStateChange {
    IdleStateChange(boolean idle, long timestamp) {
        this.idle = idle;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean isIdle() {
        return idle;
    }

    private final long timestamp;
    private final boolean idle;
}

package events;

import org.joda.time.DateTime;

/**
 * A session status change (device, user or app), posted on the event bus and queued for the
 * server. The source is the app or user the event concerns; the time is when it was made.
 */
public class StatusEvent {

    public enum StatusEventType {
        Boot(1),
        Shutdown(2),
        MonitorOn(3),
        MonitorOff(4),
        UserLogon(10),
        UserLogoff(11),
        UserLock(12),
        UserUnlock(13),
        UserIdle(14),
        UserIdleResumed(15),
        AppStarted(20),
        AppClosed(21),
        AppCrashed(22),
        AppIdle(23),
        AppIdleResumed(24),
        EmergencyScreenStarted(30),
        EmergencyScreenStopped(31),
        MaintenanceModeStarted(32),
        MaintenanceModeStopped(33);

        private final int value;

        StatusEventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The type stored (getValue) or sent by a page under this value; an unknown value throws
         * IllegalArgumentException.
         */
        public static StatusEventType fromValue(int value) {
            for (StatusEventType type : values())
                if (type.value == value)
                    return type;
            throw new IllegalArgumentException("Unknown status event type " + value);
        }

        public static StatusEventType fromCode(int code) {
            return fromValue(code);
        }

        public static boolean isUserEvent(StatusEventType type) {
            return type.value >= 10 && type.value < 20;
        }

        public static boolean isAppEvent(StatusEventType type) {
            return type.value >= 20 && type.value < 30;
        }
    }

    private final StatusEventType type;
    private final String source;
    private final int idleSeconds;
    private DateTime time = DateTime.now();

    public StatusEvent(StatusEventType type) {
        this(type, null);
    }

    public StatusEvent(StatusEventType type, String source) {
        this(type, source, 0);
    }

    public StatusEvent(StatusEventType type, String source, int idleSeconds) {
        this.type = type;
        this.source = source;
        this.idleSeconds = idleSeconds;
    }

    public StatusEventType getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public String getAppName() {
        return source;
    }

    public int getIdleSeconds() {
        return idleSeconds;
    }

    public DateTime getTime() {
        return time;
    }

    public void setTime(DateTime time) {
        this.time = time;
    }

    /**
     * Start and shutdown of the device are sent at once, even while the client is not running.
     */
    public boolean isImportant() {
        return type == StatusEventType.Boot || type == StatusEventType.Shutdown;
    }

    @Override
    public String toString() {
        return type + " " + source;
    }
}

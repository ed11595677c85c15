package com.lanraria.util;

import com.google.inject.Inject;
import com.lanraria.events.AsyncEventLogger;

import java.util.Date;
import java.util.Map;

/**
 * The app's event log. Priorities are those of the server's LogLevel: 0 trace, 10 debug, 20 info,
 * 30 warn, 40 error, 50 fatal. Each record goes to logcat and is posted as a LogEvent on the log
 * event bus, where RemoteLogHandler (FenbeVioService) and WatchdogLogHandler subscribe. The int
 * results are what logcat returns.
 */
public class Log {

    private final AsyncEventLogger eventBus;

    @Inject
    public Log(AsyncEventLogger eventBus) {
        this.eventBus = eventBus;
    }

    public int trace(String tag, int type, String message) {
        return record(0, tag, type, message);
    }

    public int debug(String tag, int type, String message) {
        return record(10, tag, type, message);
    }

    public int info(String tag, int type, String message) {
        return record(20, tag, type, message);
    }

    public int warn(String tag, int type, String message) {
        return record(30, tag, type, message);
    }

    public int error(String tag, int type, String message) {
        return record(40, tag, type, message);
    }

    public int fatal(String tag, int type, String message) {
        return record(50, tag, type, message);
    }

    public int debugThrowable(String tag, int type, String message, Throwable t) {
        return debug(tag, type, withStackTrace(message, t));
    }

    public int warnThrowable(String tag, int type, String message, Throwable t) {
        return warn(tag, type, withStackTrace(message, t));
    }

    public int errorThrowable(String tag, int type, String message, Throwable t) {
        return error(tag, type, withStackTrace(message, t));
    }

    /**
     * A fatal record dated at the given time instead of now.
     */
    public int fatalAt(String tag, int type, String message, Date time) {
        return post(new LogEvent(time.getTime(), 50, tag, type, message, null));
    }

    public int d(String tag, int type, String message) {
        return debug(tag, type, message);
    }

    public int e(String tag, int type, String message, Throwable t) {
        return errorThrowable(tag, type, message, t);
    }

    public int i(int priority, String tag, int type, String message) {
        return record(priority, tag, type, message);
    }

    public int logEvent(String tag, int type, String message) {
        return info(tag, type, message);
    }

    public int record(int priority, String tag, int type, String message) {
        return recordWithProperties(priority, tag, type, message, null);
    }

    public int recordAtCurrentTime(int priority, String tag, int type, String message, Map<String, String> properties) {
        return recordWithProperties(priority, tag, type, message, properties);
    }

    public int recordWithProperties(int priority, String tag, int type, String message, Map<String, String> properties) {
        return post(new LogEvent(System.currentTimeMillis(), priority, tag, type, message, properties));
    }

    public String getStackTraceString(Throwable t) {
        return android.util.Log.getStackTraceString(t);
    }

    private String withStackTrace(String message, Throwable t) {
        return message + "\n" + getStackTraceString(t);
    }

    private int post(LogEvent event) {
        eventBus.post(event);
        int level = event.priority < 10 ? android.util.Log.VERBOSE
                : event.priority < 20 ? android.util.Log.DEBUG
                : event.priority < 30 ? android.util.Log.INFO
                : event.priority < 40 ? android.util.Log.WARN
                : android.util.Log.ERROR;
        return android.util.Log.println(level, String.valueOf(event.tag), String.valueOf(event.message));
    }

    /**
     * One log record as the bus delivers it to its subscribers.
     */
    public static class LogEvent {
        public final long timestamp;
        public final int priority;
        public final String tag;
        public final int type;
        public final String message;
        public final Map<String, String> properties;

        public LogEvent(long timestamp, int priority, String tag, int type, String message, Map<String, String> properties) {
            this.timestamp = timestamp;
            this.priority = priority;
            this.tag = tag;
            this.type = type;
            this.message = message;
            this.properties = properties;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getPriority() {
            return priority;
        }

        public String getTag() {
            return tag;
        }

        public int getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }

        public Map<String, String> getProperties() {
            return properties;
        }
    }
}

package com.lanraria.fenbevio.diagnostic;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One log record. Its timestamp is taken at construction, not when it is written.
 */
public class LoggingEvent {
    private final String facility;

    private final Level level;
    private final String message;
    private static final String ISO8601_PATTERN = "yyyy-MM-dd HH:mm:ss,SSS";
    /**
     * Locale.ROOT keeps the digits independent of the device locale.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat(ISO8601_PATTERN, Locale.ROOT);
    private final Throwable throwable;
    /**
     * A string representation of the throwable.
     */
    private String[] throwableRep = null;
    private String rep = null;
    /**
     * The number of milliseconds elapsed since the epoch when the event was created.
     */
    private final long timestamp = System.currentTimeMillis();

    public LoggingEvent(
            Logger logger,
            Level level,
            String message,
            Throwable throwable) {

        this.level = level;
        this.facility = logger.GetName();
        this.message = message;
        this.throwable = throwable;
    }

    public String getFacility() {
        return facility;
    }
    public Level getLevel() {
        return level;
    }
    public String getMessage() {
        return message;
    }
    /**
     * Produces "time|level|facility|message". It is built once per event and cached.
     */
    public synchronized String getStrRep() {

        // Reuse already computed result if it exists.
        if (rep == null) {
            // The date format is shared by all events and is not thread-safe.
            String time;
            // SimpleDateFormat is not thread-safe, and this instance is shared by all events.
            synchronized (dateFormat) {
                time = dateFormat.format(timestamp);
            }
            // Create the string representation and save it,
            // so that we don't need to create it again if
            // getStrRep() gets called a second time
            rep = String.format("%s|%s|%s|%s",
                    time,
                    level,
                    facility,
                    message);
        }
        return rep;
    }
    public Throwable getThrowable() {
        return throwable;
    }
    /**
     * With a null throwable, printStackTrace throws a NullPointerException that is swallowed, so
     * the result is an empty array, never null.
     */
    public synchronized String[] getThrowableStrRep() {

        // Reuse previous-created representation if available.
        if (throwableRep == null) {
            // Take a trace of the event and break it into lines.
            // Return an array of the lines.
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            try {
                throwable.printStackTrace(printWriter);
            } catch (RuntimeException e) {
                // gobble runtime exceptions thrown while building stack trace
            }
            printWriter.flush();
            LineNumberReader reader = new LineNumberReader(new StringReader(writer.toString()));

            List<String> lines = new ArrayList<>();

            try {
                String line = reader.readLine();
                while (line != null) {
                    lines.add(line);
                    line = reader.readLine();
                }
            } catch (IOException ex) {
                // Restores the interrupt flag that catching the exception would otherwise lose.
                if (ex instanceof InterruptedIOException) {
                    Thread.currentThread().interrupt();
                }
                lines.add(ex.toString());
            }
            String[] rep = new String[lines.size()];
            lines.toArray(rep);
            throwableRep = rep;
        }
        // Returns a copy so callers cannot alter the cached lines.
        return throwableRep.clone();
    }

    public long getTimeStamp() {
        return timestamp;
    }
}

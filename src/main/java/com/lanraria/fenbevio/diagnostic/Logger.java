/*
 * Filters messages against a level threshold, formats patterns with MessageFormat and hands each
 * accepted message to every appender as a LoggingEvent. Each level method first runs its enabled
 * check, which compares that level with the threshold. Nothing is formatted or built for rejected
 * calls. The two Log methods take the level as an argument and pass the message unformatted.
 * Protected setters can replace the threshold and the appenders after construction.
 */
package com.lanraria.fenbevio.diagnostic;

import java.text.MessageFormat;

public class Logger implements ILogger {
    /**
     * Iterated afresh for every event; with an empty iterable, messages are accepted but written
     * nowhere.
     */
    private Iterable<Appender> appenders;
    private Level level;
    private String name;

    public Logger(String name, Level level, Iterable<Appender> appenders) {
        this.level = level;
        this.name = name;
        this.appenders = appenders;
    }

    private void callAppenders(LoggingEvent event) {
        // Appenders run in iteration order on the calling thread, and an exception from one stops
        // the rest for that event.
        for (IAppender appender : this.appenders) {
            appender.doAppend(event);
        }
    }

    /**
     * Skips the level check, because every caller has already applied it.
     */
    private void forcedLog(Level level, String message, Throwable throwable) {
        callAppenders(new LoggingEvent(this, level, message, throwable));
    }


    private String format(String message, Object... arguments) {
        String result;
        try {
            // Patterns are parsed even with no parameters, so braces and single quotes follow
            // MessageFormat quoting rules. For example, "{0} of {1}" with 3 and 5 gives "3 of 5".
            result = MessageFormat.format(message, arguments);
        } catch (IllegalArgumentException iae) {
            // A malformed pattern, such as one with an unclosed brace, is logged as the raw text
            // instead of throwing.
            result = message;
        }
        return result;
    }

    @Override
    public void Debug(String pattern, Object... parameters) {
        if (IsDebugEnabled()) {
            forcedLog(Level.DEBUG, format(pattern, parameters), null);
        }
    }

    @Override
    public void Error(String pattern, Object... parameters) {
        if (IsErrorEnabled()) {
            forcedLog(Level.ERROR, format(pattern, parameters), null);
        }
    }

    @Override
    public void Fatal(String pattern, Object... parameters) {
        if (IsFatalEnabled()) {
            forcedLog(Level.FATAL, format(pattern, parameters), null);
        }
    }

    @Override
    public String GetName() {
        return this.name;
    }

    @Override
    public void Info(String pattern, Object... parameters) {
        if (IsInfoEnabled()) {
            forcedLog(Level.INFO, format(pattern, parameters), null);
        }
    }

    @Override
    public Boolean IsDebugEnabled() {
        // Enabled when DEBUG is at or above the threshold. With threshold INFO this is 10 >= 20,
        // which is false; with TRACE it is 10 >= 0, which is true.
        return Level.DEBUG.isGreaterOrEqual(this.level);
    }

    @Override
    public Boolean IsErrorEnabled() {
        return Level.ERROR.isGreaterOrEqual(this.level);
    }

    @Override
    public Boolean IsFatalEnabled() {
        return Level.FATAL.isGreaterOrEqual(this.level);
    }

    @Override
    public Boolean IsInfoEnabled() {
        return Level.INFO.isGreaterOrEqual(this.level);
    }

    @Override
    public Boolean IsTraceEnabled() {
        return Level.TRACE.isGreaterOrEqual(this.level);
    }

    @Override
    public Boolean IsWarnEnabled() {
        return Level.WARN.isGreaterOrEqual(this.level);
    }

    @Override
    public void Log(Level level, String message) {
        // Applies the same threshold test to an arbitrary level, and uses the message as given
        // with no MessageFormat pass.
        if (level.isGreaterOrEqual(this.level)) {
            forcedLog(level, message, null);
        }
    }

    @Override
    public void Trace(String pattern, Object... parameters) {
        if (IsTraceEnabled()) {
            forcedLog(Level.TRACE, format(pattern, parameters), null);
        }
    }

    @Override
    public void Warn(String pattern, Object... parameters) {
        if (IsWarnEnabled()) {
            forcedLog(Level.WARN, format(pattern, parameters), null);
        }
    }

    protected void setAppenders(Iterable<Appender> appenders) {
        this.appenders = appenders;
    }

    /**
     * A change takes effect on the next call, since every check reads this field.
     */
    protected void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public void Debug(Throwable throwable, String pattern, Object... parameters) {
        if (IsDebugEnabled()) {
            forcedLog(Level.DEBUG, format(pattern, parameters), throwable);
        }
    }

    @Override
    public void Error(Throwable throwable, String pattern, Object... parameters) {
        if (IsErrorEnabled()) {
            forcedLog(Level.ERROR, format(pattern, parameters), throwable);
        }
    }

    @Override
    public void Fatal(Throwable throwable, String pattern, Object... parameters) {
        if (IsFatalEnabled()) {
            forcedLog(Level.FATAL, format(pattern, parameters), throwable);
        }
    }

    @Override
    public void Info(Throwable throwable, String pattern, Object... parameters) {
        if (IsInfoEnabled()) {
            forcedLog(Level.INFO, format(pattern, parameters), throwable);
        }
    }

    @Override
    public void Log(Level level, Throwable throwable, String message) {
        if (level.isGreaterOrEqual(this.level)) {
            forcedLog(level, message, throwable);
        }
    }

    @Override
    public void Trace(Throwable throwable, String pattern, Object... parameters) {
        if (IsTraceEnabled()) {
            forcedLog(Level.TRACE, format(pattern, parameters), throwable);
        }
    }

    @Override
    public void Warn(Throwable throwable, String pattern, Object... parameters) {
        if (IsWarnEnabled()) {
            forcedLog(Level.WARN, format(pattern, parameters), throwable);
        }
    }
}

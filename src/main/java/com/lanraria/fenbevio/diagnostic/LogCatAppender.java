/*
 * Writes each logging event to the Android log, using the event facility as the tag and choosing
 * the Log method from the event level. It holds no resources, so close has nothing to release.
 */
package com.lanraria.fenbevio.diagnostic;

import android.util.Log;

public class LogCatAppender extends Appender {

    @Override
    public void close() {

    }

    @Override
    protected void append(LoggingEvent event) {
        // Switching on the int lets the Level constants serve as case labels. A level with no
        // case, such as OFF, ALL or any unnamed value, writes nothing.
        switch (event.getLevel().toInt()) {
            case Level.DEBUG_INT:
                // Each level uses the Log overload with a throwable only when one is attached, so
                // the stack trace reaches the log.
                if (event.getThrowable() == null) {
                    Log.d(event.getFacility(), event.getMessage());
                } else {
                    Log.d(event.getFacility(), event.getMessage(), event.getThrowable());
                }
                break;
            case Level.ERROR_INT:
                if (event.getThrowable() == null) {
                    Log.e(event.getFacility(), event.getMessage());
                } else {
                    Log.e(event.getFacility(), event.getMessage(), event.getThrowable());
                }
                break;
            case Level.FATAL_INT:
                if (event.getThrowable() == null) {
                    // FATAL uses Log.wtf, which Android reserves for conditions that should never
                    // happen. ERROR above stays on Log.e.
                    Log.wtf(event.getFacility(), event.getMessage());
                } else {
                    Log.wtf(event.getFacility(), event.getMessage(), event.getThrowable());
                }
                break;
            case Level.INFO_INT:
                if (event.getThrowable() == null) {
                    Log.i(event.getFacility(), event.getMessage());
                } else {
                    Log.i(event.getFacility(), event.getMessage(), event.getThrowable());
                }
                break;
            case Level.TRACE_INT:
                if (event.getThrowable() == null) {
                    Log.v(event.getFacility(), event.getMessage());
                } else {
                    Log.v(event.getFacility(), event.getMessage(), event.getThrowable());
                }
                break;
            case Level.WARN_INT:
                if (event.getThrowable() == null) {
                    Log.w(event.getFacility(), event.getMessage());
                } else {
                    Log.w(event.getFacility(), event.getMessage(), event.getThrowable());
                }
                break;
        }

    }
}

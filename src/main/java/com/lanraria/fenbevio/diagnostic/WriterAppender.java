/*
 * Writes each event's formatted line, then any stack-trace lines, through a CountingWriter whose
 * count subclasses treat as the output size. Events are dropped once the appender is closed or
 * while no writer is set. Write errors go to onError instead of being thrown, and when
 * immediateFlush is on the writer is flushed after every event.
 */
package com.lanraria.fenbevio.diagnostic;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class WriterAppender extends Appender {
    protected CountingWriter writer;
    protected String encoding;
    protected boolean immediateFlush = true;
    /**
     * Only close sets this, and nothing clears it, so a closed appender stays closed.
     */
    protected boolean closed = false;
    /**
     * The platform line separator, written after every line.
     */
    static final String LINE_SEP = System.getProperty("line.separator");

    public WriterAppender() {
    }

    public WriterAppender(Writer writer) {
        this.setWriter(writer);
    }

    public WriterAppender(OutputStream os) {
        // Uses the platform default charset.
        this(new OutputStreamWriter(os));
    }

    @Override
    public void append(final LoggingEvent event) {
        // subAppend uses writer without its own null check, so this gate keeps it from running
        // after close or before a writer is set.
        if (!checkEntryConditions()) {
            return;
        }
        subAppend(event);
    }

    protected boolean checkEntryConditions() {
        if (this.closed) {
            return false;
        }
        if (this.writer == null) {
            return false;
        }

        return true;
    }

    @Override
    public synchronized void close() {
        if (this.closed) {
            return;
        }
        // Marking closed first makes repeated close calls return early.
        this.closed = true;
        reset();
    }

    protected void closeWriter() {
        if (this.writer != null) {
            try {
                this.writer.close();
            } catch (IOException e) {
                if (e instanceof InterruptedIOException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    protected OutputStreamWriter createWriter(OutputStream os) {
        String enc = getEncoding();
        if (enc != null) {
            try {
                return new OutputStreamWriter(os, enc);
            } catch (UnsupportedEncodingException ex) {
                // fall back to the default encoding
            }
        }
        return new OutputStreamWriter(os);
    }

    public String getEncoding() {
        return this.encoding;
    }

    public boolean getImmediateFlush() {
        return this.immediateFlush;
    }

    protected void reset() {
        closeWriter();
        // Nulling the field makes checkEntryConditions reject later events.
        this.writer = null;
    }

    public void setEncoding(String value) {
        this.encoding = value;
    }

    public void setImmediateFlush(boolean value) {
        this.immediateFlush = value;
    }

    public synchronized void setWriter(Writer writer) {
        reset();
        // reset closes any previous writer before the new one is wrapped.
        this.writer = new CountingWriter(writer);
    }

    protected void subAppend(LoggingEvent event) {

        try {
            this.writer.write(event.getStrRep());
            this.writer.write(LINE_SEP);
        } catch (IOException ex) {
            onError(ex);
        }

        // For an event with no throwable, LoggingEvent's printStackTrace call on null throws a
        // NullPointerException, which it swallows, so this is an empty array and nothing is
        // written.
        String[] strRep = event.getThrowableStrRep();
        if (strRep != null) {
            for (int i = 0; i < strRep.length; i++) {
                try {
                    this.writer.write(strRep[i]);
                    this.writer.write(LINE_SEP);
                } catch (IOException ex) {
                    onError(ex);
                }
            }
        }

        // Flushing per event puts each line on disk at once, at the cost of a flush per write.
        if (this.immediateFlush) {
            try {
                this.writer.flush();
            } catch (IOException ex) {
                onError(ex);
            }
        }
    }
}

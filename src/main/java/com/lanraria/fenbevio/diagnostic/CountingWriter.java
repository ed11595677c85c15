package com.lanraria.fenbevio.diagnostic;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Passes everything on to the wrapped writer and counts the characters written, which the rolling
 * appenders compare against the maximum file size.
 */
public class CountingWriter extends FilterWriter {
    private long count;

    public CountingWriter(Writer writer) {
        super(writer);
    }

    @Override
    public void write(int c) throws IOException {
        super.write(c);
        count++;
    }

    @Override
    public void write(char[] buffer, int offset, int length) throws IOException {
        super.write(buffer, offset, length);
        count += length;
    }

    @Override
    public void write(String text, int offset, int length) throws IOException {
        super.write(text, offset, length);
        count += length;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}

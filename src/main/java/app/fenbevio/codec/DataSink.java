package app.fenbevio.codec;

import java.io.IOException;

/**
 * Interface for a data sink for encoding operations.
 */
public interface DataSink
{
    /**
     * Writes a long value to the sink.
     * @param value value to write
     * @throws IOException
     */
    void writeLong(long value) throws IOException;

    /**
     * Writes a character to the sink.
     * @param value value to write
     * @throws IOException
     */
    void writeChar(char value) throws IOException;

    /**
     * Writes a string to the sink.
     * @param value value to write
     * @throws IOException
     */
    void writeString(String value) throws IOException;

    /**
     * Writes a text string to the sink.
     * @param value value to write
     * @throws IOException
     */
    void writeText(String value) throws IOException;
}

package app.fenbevio.codec;

import java.io.InputStream;

public final class CharStreamReader implements CharSource
{
    private final DecodingStreamReader reader;
    public CharStreamReader(InputStream stream)
    {
        this.reader = new DecodingStreamReader(stream, Q1.d_2.b);
    }

    @Override
    public int read(char[] buffer, int offset, int length)
    {
        return reader.read(buffer, offset, length);
    }

    public final void close()
    {
        reader.release();
    }
}

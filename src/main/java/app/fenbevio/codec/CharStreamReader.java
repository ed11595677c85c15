package app.fenbevio.codec;

import java.io.InputStream;

import kotlin.text.Charsets;
import kotlinx.serialization.json.internal.CharsetReader;
import kotlinx.serialization.json.internal.InternalJsonReader;

public final class CharStreamReader implements InternalJsonReader
{
    private final CharsetReader reader;
    public CharStreamReader(InputStream stream)
    {
        this.reader = new CharsetReader(stream, Charsets.UTF_8);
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

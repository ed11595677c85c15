package app.fenbevio.codec;

public final class UnsupportedDataException extends CodecException
{
    public UnsupportedDataException(String message)
    {
        super(message);
    }
}

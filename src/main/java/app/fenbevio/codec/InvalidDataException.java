package app.fenbevio.codec;

public final class InvalidDataException extends CodecException
{
    public InvalidDataException(String message)
    {
        super(message);
    }
}

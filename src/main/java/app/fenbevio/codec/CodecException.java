package app.fenbevio.codec;

public class CodecException extends kotlinx.serialization.SerializationException
{
    public CodecException(String message)
    {
        super(message);
    }
}

package app.fenbevio.codec;

public class CodecException extends j2.i_2
{
    public CodecException(String message)
    {
        super(message);
    }
}

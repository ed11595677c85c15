package com.lanraria.fenbevio.unwebsockify;

/**
 * Окружение обработчика события получения бинарного сообщения.
 */
public class BinaryMessageReceivedEventArgs
{
    /**
     * The array is stored as given, so Data and the caller share the same bytes.
     */
    public BinaryMessageReceivedEventArgs(byte[] data)
    {
        Data = data;
    }

    /**
     * Полученное сообщение.
     */
    public final byte[] Data;
}

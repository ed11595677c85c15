package com.lanraria.fenbevio.unwebsockify;

/**
 * Окружение обработчика события получения текстового сообщения.
 */
public class TextMessageReceivedEventArgs
{
    /**
     * Data holds the string as given and, unlike the binary args, is not final.
     */
    public TextMessageReceivedEventArgs(String data)
    {
        Data = data;
    }

    /**
     * Полученное сообщение.
     */
    public String Data;
}

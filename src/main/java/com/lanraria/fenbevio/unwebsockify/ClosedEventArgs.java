package com.lanraria.fenbevio.unwebsockify;

/**
 * Окружение обработчика события закрытия соединения.
 */
public class ClosedEventArgs {
    /**
     * In this package the receive loop always passes wasClean false and code 0. Only the reason
     * tells a cancellation apart from a socket failure.
     */
    public ClosedEventArgs(boolean wasClean, int code, String reason) {
        WasClean = wasClean;
        Code = code;
        Reason = reason;
    }

    /**
     * Сообщает о том, чисто ли закрыто соединение.
     */
    public boolean WasClean;

    /**
     * Получает код закрытия из пакета закрытия, отправленного сервером.
     * Значение кода закрытия - это короткое целое число и оно должно быть одним из значений, определённых в
     * <a href="https://tools.ietf.org/html/rfc6455#section-7.4.1">RFC 6455</a>
     */
    public int Code;

    /**
     * Получает причину закрытия из пакета закрытия, отправленного сервером.
     * В зависимости от реализации, это может быть пустая строка.
     */
    public String Reason;
}

/*
 * Checked base exception for messaging failures; the not-connected, timeout, send-failure and
 * server-error exceptions extend it.
 */
package com.lanraria.fenbevio.net.messaging;

public class MessageBusException extends Exception {
    public MessageBusException() {
    }

    public MessageBusException(String message) {
        super(message);
    }

    public MessageBusException(String message, Throwable cause) {
        super(message, cause);
    }
}

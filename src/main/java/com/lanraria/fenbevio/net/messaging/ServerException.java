/*
 * Bus exception holding a response status and content; its message is "Server error: " plus the
 * status.
 */
package com.lanraria.fenbevio.net.messaging;

public class ServerException extends MessageBusException {
    public final MessageResponseStatus Status;

    public final Object Content;

    public ServerException(MessageResponseStatus status, Object content) {
        super("Server error: " + status);

        Status = status;
        Content = content;
    }
}

/*
 * Bus exception for a send that failed; constructors pass message and cause straight to the base
 * class.
 */
package com.lanraria.fenbevio.net.messaging;

public class SendingFailedException extends MessageBusException {
    public SendingFailedException() {
        super();
    }

    public SendingFailedException(String message) {
        super(message);
    }

    public SendingFailedException(String message, Throwable e) {
        super(message, e);
    }
}

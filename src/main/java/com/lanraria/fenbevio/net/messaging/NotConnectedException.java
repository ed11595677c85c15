/*
 * Bus exception for an operation attempted without a connection; constructors pass message and
 * cause to the base class.
 */
package com.lanraria.fenbevio.net.messaging;

public class NotConnectedException extends MessageBusException {
    public NotConnectedException() {
        super();
    }

    public NotConnectedException(String message) {
        super(message);
    }

    public NotConnectedException(String message, Exception e) {
        super(message, e);
    }
}

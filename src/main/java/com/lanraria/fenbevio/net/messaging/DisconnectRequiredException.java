/*
 * MessageBusException subtype with no state of its own; its constructors forward an optional
 * message and inner cause to the base.
 */
package com.lanraria.fenbevio.net.messaging;

public class DisconnectRequiredException extends MessageBusException {
    public DisconnectRequiredException() {
    }

    public DisconnectRequiredException(String message) {
        super(message);
    }

    public DisconnectRequiredException(String message, Exception innerException) {
        super(message, innerException);
    }

}

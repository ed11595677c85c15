/*
 * Bus exception for a response that did not arrive in time. Its text always starts with "Response
 * timed out", and a given message is appended after ". ".
 */
package com.lanraria.fenbevio.net.messaging;

public class ResponseTimedOutException extends MessageBusException {
    public ResponseTimedOutException() {
        super("Response timed out");
    }

    public ResponseTimedOutException(String message) {
        super("Response timed out. " + message);
    }
    public ResponseTimedOutException(String message, Exception e) {
        super("Response timed out. " + message, e);
    }
}

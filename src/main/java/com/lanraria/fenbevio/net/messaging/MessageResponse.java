/*
 * A reply message carrying a status and an optional error text. Create copies id, hint, address
 * and target from the request, and a non-null content becomes one attachment with an empty name.
 */
package com.lanraria.fenbevio.net.messaging;

import java.text.MessageFormat;

public class MessageResponse extends Message {

    private MessageResponseStatus status;

    /**
     * Only the message text of an exception is kept, so GetException returns a new plain
     * Exception. The type, cause and stack trace of the original exception are not preserved.
     */
    private String exceptionMessage;

    public MessageResponse() {

    }

    public static MessageResponse Create(MessageRequest request, MessageResponseStatus status, String body, Throwable exception) {
        return new MessageResponse(request.Id, request.Hint, request.GetAddress(), request.GetTarget(), status, body, exception);
    }

    /**
     * In case of error: an exception carrying the error message, otherwise null.
     */
    public Exception GetException() {
        if (this.exceptionMessage == null) {
            return null;
        }

        return new Exception(this.exceptionMessage);
    }

    /**
     * The operation status.
     */
    public MessageResponseStatus GetStatus() {
        return status;
    }

    @Override
    public String toString() {
        return MessageFormat.format("Response: Id={0},Hint=\"{4}\", target={1}:{5}, status={3}, creation time={2}", Id, target, CreationDate, status, Hint, address);
    }

    public MessageResponse(int id, String hint, String address, String target, MessageResponseStatus status, String content, Throwable exception) {
        super(id, hint, address, target, content == null ? new MessageContent[0] : new MessageContent[]{new MessageContent("", content)});
        this.status = status;
        this.exceptionMessage = exception == null ? null : exception.getMessage();
    }
}

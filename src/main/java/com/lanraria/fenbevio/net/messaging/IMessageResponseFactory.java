/*
 * Creates a response to a given request with a status; the three overloads add, in turn, content
 * and then an exception.
 */
package com.lanraria.fenbevio.net.messaging;

public interface IMessageResponseFactory<TRequest extends MessageRequest, TResponse extends MessageResponse> {
    TResponse Create(TRequest original, MessageResponseStatus statuses);
    TResponse Create(TRequest original, MessageResponseStatus statuses, String content);
    TResponse Create(TRequest original, MessageResponseStatus statuses, String content, Throwable exception);
}

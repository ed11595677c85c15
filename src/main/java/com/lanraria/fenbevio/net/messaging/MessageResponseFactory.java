/*
 * Creates MessageResponse objects for a request; the shorter overloads pass null content and
 * exception to the full one. When the status is Busy and no content is given, the optional busy
 * supplier provides it.
 */
package com.lanraria.fenbevio.net.messaging;

import functional.Function0;

public class MessageResponseFactory implements IMessageResponseFactory<MessageRequest, MessageResponse> {

    /**
     * Null when built with the no-argument constructor, which turns the busy fallback off.
     */
    private final Function0<String> getBusyContent;

    public MessageResponseFactory() {
        this(null);
    }

    public MessageResponseFactory(Function0<String> getBusyContent) {
        this.getBusyContent = getBusyContent;
    }

    @Override
    public MessageResponse Create(MessageRequest request, MessageResponseStatus status, String content, Throwable exception) {

        if (status == MessageResponseStatus.Busy && content == null && getBusyContent != null) {
            content = getBusyContent.Handle();
        }

        return MessageResponse.Create(request, status, content, exception);
    }

    @Override
    public MessageResponse Create(MessageRequest request, MessageResponseStatus status, String content) {
        return this.Create(request, status, content, null);
    }

    @Override
    public MessageResponse Create(MessageRequest request, MessageResponseStatus status) {
        return this.Create(request, status, null, null);
    }
}

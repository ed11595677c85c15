/*
 * Builds the per-request MessageContext from the security context and the request's address, and
 * does nothing to responses afterwards.
 */
package com.lanraria.fenbevio.net.messaging;

import com.lanraria.fenbevio.net.security.MessageContext;
import com.lanraria.fenbevio.net.security.SecurityContext;

public class MessageContextCreator implements IMessageContextCreator<MessageRequest, MessageResponse> {
    /**
     * Empty, so responses pass on without any post-processing.
     */
    @Override
    public void PostProcessResponse(SecurityContext context, MessageContext messageContext, MessageResponse response) {

    }

    @Override
    public MessageContext Create(SecurityContext context, MessageRequest message) {

        MessageContext messageContext = new MessageContext();
        messageContext.MessageAddress = message.GetAddress();
        messageContext.Context = context;
        return messageContext;
    }
}

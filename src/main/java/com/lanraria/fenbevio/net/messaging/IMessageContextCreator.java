/*
 * Builds a MessageContext for an incoming request from a SecurityContext, and lets the implementer
 * process the response against that same context afterwards.
 */
package com.lanraria.fenbevio.net.messaging;

import com.lanraria.fenbevio.net.security.MessageContext;
import com.lanraria.fenbevio.net.security.SecurityContext;

public interface IMessageContextCreator<TRequest, TResponse> {

    MessageContext Create(SecurityContext executionContext, TRequest request);

    void PostProcessResponse(SecurityContext securityContext, MessageContext context, TResponse response);
}

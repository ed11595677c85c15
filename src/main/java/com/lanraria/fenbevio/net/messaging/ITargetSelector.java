/*
 * Looks up the TargetInfo that should handle a given message within its message context.
 */
package com.lanraria.fenbevio.net.messaging;

import com.lanraria.fenbevio.net.security.MessageContext;

public interface ITargetSelector {

    TargetInfo TryGet(MessageContext messageContext, Message message);
}

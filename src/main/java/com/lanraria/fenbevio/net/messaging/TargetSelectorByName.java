package com.lanraria.fenbevio.net.messaging;

import com.lanraria.fenbevio.net.security.MessageContext;

import validation.ArgumentChecks;

/**
 * Strategy that selects target using its name.
 * This is a default target selection strategy.
 */
public class TargetSelectorByName implements ITargetSelector {

    private final ITargetRegistry registry;

    /**
     * Initializes a new instance of the {@link TargetSelectorByName} class.
     */
    public TargetSelectorByName(ITargetRegistry targetRegistry) {
        ArgumentChecks.requireNotNull(targetRegistry, "registry");

        registry = targetRegistry;
    }

    /* Selects target using the name contained in the request.
 * This is a default target selection method.
 * @param messageContext Message context.
 * @param request Request message.
 * @returns Information about target that can process request. Null if target not found.
 */
    @Override
    public TargetInfo TryGet(MessageContext messageContext, Message request) {
        // Selection uses only the request's target name; the message context is not consulted.
        ArgumentChecks.requireNotNull(request, "message");
        // A null result makes the dispatcher reply with NotFound.
        return registry.TryGet(request.GetTarget());
    }
}

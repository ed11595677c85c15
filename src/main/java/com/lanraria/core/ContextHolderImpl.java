/*
 * Stores an injected ContextProvider2 and adds nothing else, since ContextHolder declares no
 * methods.
 */
package com.lanraria.core;

import com.google.inject.Inject;

public class ContextHolderImpl implements ContextHolder {

    private final ContextProvider2 contextProvider;

    @Inject
    public ContextHolderImpl(ContextProvider2 contextProvider) {
        this.contextProvider = contextProvider;
    }
}

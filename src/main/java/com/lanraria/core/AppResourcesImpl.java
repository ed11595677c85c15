/*
 * Resolves assets and private directories through the context that ContextProvider2 holds at call
 * time, so results follow whichever context was set most recently.
 */
package com.lanraria.core;

import android.content.res.AssetManager;

import com.google.inject.Inject;

import java.io.File;

public class AppResourcesImpl implements AppResources {

    private final ContextProvider2 contextProvider;

    @Inject
    public AppResourcesImpl(ContextProvider2 contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public AssetManager getAssets() {
        return contextProvider.getContext().getAssets();
    }

    @Override
    public File getDir(String name, int mode) {
        return contextProvider.getContext().getDir(name, mode);
    }
}

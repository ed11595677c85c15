package com.lanraria.core;

import android.content.pm.PackageManager;

import com.google.inject.Inject;

/**
 * Both values are looked up from the provider's context on every call, not cached.
 */
public class DefaultPackageInfoProvider implements PackageInfoProvider  {
    private final ContextProvider2 contextProvider;

    @Inject
    public DefaultPackageInfoProvider(ContextProvider2 contextProvider)
    {
        this.contextProvider = contextProvider;
    }

    @Override
    public String getPackageName() {
        return contextProvider.getContext().getPackageName();
    }

    @Override
    public PackageManager get() {
        return contextProvider.getContext().getPackageManager();
    }
}

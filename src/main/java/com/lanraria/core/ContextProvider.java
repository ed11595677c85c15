package com.lanraria.core;

import android.content.Context;

import com.google.inject.Inject;

/**
 * Starts out with the context it is made with (the application's, in the app's injector);
 * ActivityHolderImpl replaces it with the current activity.
 */
public class ContextProvider implements ContextProvider2 {

    private volatile Context context;

    @Inject
    public ContextProvider(Context context) {
        this.context = context;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }
}

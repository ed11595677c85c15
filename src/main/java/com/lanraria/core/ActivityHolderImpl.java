/*
 * Keeps the most recently set Activity. On each set, it makes that Activity the context of
 * ContextProvider2 and hands its window to WindowController. getActivity returns the stored
 * reference, or null before the first set.
 */
package com.lanraria.core;

import android.app.Activity;

import com.google.inject.Inject;

public class ActivityHolderImpl implements ActivityHolder {

    private final ContextProvider2 contextProvider;
    private final WindowController windowConfigurator;
    private Activity activity;

    @Inject
    public ActivityHolderImpl(ContextProvider2 contextProvider, WindowController windowConfigurator) {
        this.contextProvider = contextProvider;
        this.windowConfigurator = windowConfigurator;
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;

        // make the active activity available through ContextProvider2
        contextProvider.setContext(activity);
        // A null activity throws here, after the field and the provider's context have already
        // been changed.
        windowConfigurator.attachWindow(activity.getWindow());
    }


    @Override
    public Activity getActivity() {
        return this.activity;
    }

}

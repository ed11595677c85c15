/*
 * Looks up views and the layout inflater through whatever activity the injected holder returns at
 * call time, not one captured when this object was built.
 */
package com.lanraria.core;

import android.view.LayoutInflater;
import android.view.View;

import com.google.inject.Inject;

public class ActivityViews {
    private final ActivityHolder activityProvider;

    @Inject
    public ActivityViews(ActivityHolder activityProvider) {
        this.activityProvider = activityProvider;
    }

    /**
     * Returns null when the current activity's hierarchy has no view with this id.
     */
    public View findView(int resId) {
        return activityProvider.getActivity().findViewById(resId);
    }
    public LayoutInflater getLayoutInflater() {
        return activityProvider.getActivity().getLayoutInflater();
    }
}

/*
 * Hides or shows the soft keyboard through the InputMethodManager of whichever activity
 * ActivityHolder holds at call time.
 */
package com.lanraria.objectmodel.system;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.inject.Inject;
import com.lanraria.core.ActivityHolder;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

@RPCInterface("system.keyboard")
public class Keyboard {

    private final ActivityHolder activityProvider;

    @Inject
    public Keyboard(ActivityHolder activityProvider)
    {
        this.activityProvider = activityProvider;
    }

    @RPCMethod("hide")
    public void hide(boolean force)
    {
        // The decor view's window token identifies the activity window whose keyboard is hidden,
        // whichever view in it has focus.
        Activity activity = activityProvider.getActivity();
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // hideSoftInputFromWindow only hides, whatever the current state. With force, HIDE_NOT_ALWAYS is left out, so
        // the keyboard also hides if it was shown forced.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), force ? 0 : InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @RPCMethod("show")
    public void show(boolean force) {
        Activity activity = activityProvider.getActivity();
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The focused view is preferred as the keyboard's target. With no focus, the window's
        // decor view is used so showSoftInput still receives a view; force adds SHOW_FORCED.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm.showSoftInput(view, force ? InputMethodManager.SHOW_FORCED : 0);
    }

}

/*
 * Declares storing and reading back the Activity that is currently in use.
 */
package com.lanraria.core;

import android.app.Activity;

public interface ActivityHolder {
    void setActivity(Activity activity);

    Activity getActivity();
}

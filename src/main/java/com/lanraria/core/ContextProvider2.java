/*
 * Declares setting and reading back a Context for other components to use.
 */
package com.lanraria.core;

import android.content.Context;

public interface ContextProvider2 {
    void setContext(Context context);

    Context getContext();
}

package com.lanraria.core;

import com.lanraria.apps.App;

/**
 * Holds the current App. setApp replaces it and get returns it.
 */
public interface AppHolder {
    void setApp(App app);
    App get();
}

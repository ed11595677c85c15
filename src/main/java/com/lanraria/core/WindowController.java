package com.lanraria.core;

import android.view.Window;

/**
 * Orientation and screen mode are passed as plain ints whose meaning implementations define.
 */
public interface WindowController {
    void attachWindow(Window window);

    void setOrientation(int orientation);

    Window getWindow();

    int getScreenMode();

    void setScreenMode(int screenMode);
}

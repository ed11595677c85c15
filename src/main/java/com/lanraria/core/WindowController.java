package com.lanraria.core;

import android.view.Window;

/**
 * Screen modes are passed as plain ints whose meaning implementations define.
 */
public interface WindowController {
    void attachWindow(Window window);

    void clearScreenMode(int screenMode);

    Window getWindow();

    int getScreenMode();

    void setScreenMode(int screenMode);
}

package com.lanraria.fenbevio.filesync;

/**
 * Told by a downloader when the stored state of one of its tasks changed.
 */
public interface StateChangedListener {
    void stateChanged(StateChangedEvent event);
}

package com.lanraria.fenbevio.filesync;

/**
 * An action run on the TaskLoop thread; its exception reaches a QueueWait caller.
 */
public interface RunAction {
    void run() throws Exception;
}

/*
 * Enumerates Run, Pause and Abort, carrying the fixed integers 1, 2 and 3 returned by getValue.
 */
package com.lanraria.fenbevio.jobs;

public enum JobCommands {
    Run(1),
    Pause(2),
    Abort(3);

    private int value;

    private JobCommands(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}

package com.lanraria.core;

import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * Tells when a number of presses fell within a time window, e.g. five presses in three seconds.
 */
public class PressRateLimiter {

    private final int count;
    private final long windowMillis;
    private final ArrayDeque<Long> presses = new ArrayDeque<>();

    public PressRateLimiter(int count, long windowMillis) {
        this.count = count;
        this.windowMillis = windowMillis;
    }

    /**
     * Records a press. Returns true when it completes the count within the window; the recorded
     * presses are then forgotten, so the next series starts from zero.
     */
    public synchronized boolean registerPress() {
        long now = SystemClock.uptimeMillis();
        presses.addLast(now);
        while (now - presses.peekFirst() > windowMillis) {
            presses.removeFirst();
        }
        if (presses.size() >= count) {
            presses.clear();
            return true;
        }
        return false;
    }
}

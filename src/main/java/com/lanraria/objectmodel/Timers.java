/*
 * Runs script timers keyed by script-chosen ids on the injected scheduler; each firing calls
 * objectModel.sendCallback with the timer id and no arguments. Intervals and timeouts live in
 * separate maps, so one id can name one of each; setting an id again stores the new future and
 * then cancels the earlier one, and clear removes and cancels it. dispose cancels every stored
 * future.
 */
package com.lanraria.objectmodel;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@RPCInterface("timers")
public class Timers implements Disposable {
    private final ObjectModel objectModel;
    private final ScheduledExecutorService executorService;

    private final HashMap<Integer, ScheduledFuture<?>> intervals;
    private final HashMap<Integer, ScheduledFuture<?>> timeouts;

    @Inject
    public Timers(final ObjectModel objectModel, final ScheduledExecutorService executorService) {
        this.objectModel = objectModel;
        this.executorService = executorService;

        intervals = new HashMap<>();
        timeouts = new HashMap<>();
    }

    /**
     * Unknown ids are ignored; cancel(false) stops future runs but lets a callback already running
     * finish.
     */
    public void clearInterval(final int timerId) {
        ScheduledFuture<?> scheduledFuture = intervals.remove(timerId);
        if (scheduledFuture != null)
            scheduledFuture.cancel(false);
    }

    public void clearTimeout(final int timerId) {
        ScheduledFuture<?> scheduledFuture = timeouts.remove(timerId);
        if (scheduledFuture != null)
            scheduledFuture.cancel(false);
    }

    @Override
    @RPCHideMethod
    public void dispose() {
        // The maps are not emptied, so later clear calls still find these futures, and cancelling
        // them again has no further effect.
        for (ScheduledFuture<?> scheduledFuture : intervals.values()) {
            scheduledFuture.cancel(false);
        }

        for (ScheduledFuture<?> scheduledFuture : timeouts.values()) {
            scheduledFuture.cancel(false);
        }
    }

    public void setInterval(final int timerId, final long delay) {
        // delay is both the first wait and the period in milliseconds; a delay of 0 or less makes
        // scheduleAtFixedRate throw IllegalArgumentException before anything is stored.
        ScheduledFuture<?> previous = intervals.put(timerId, executorService.scheduleAtFixedRate(
                () -> objectModel.sendCallback(timerId, null),
                delay, delay, TimeUnit.MILLISECONDS));
        if (previous != null)
            previous.cancel(false);
    }

    public void setTimeout(final int timerId, final long delay) {
        // Fired timeouts stay in the map until cleared or replaced; clearing one afterwards only
        // removes the entry.
        ScheduledFuture<?> previous = timeouts.put(timerId, executorService.schedule(
                () -> objectModel.sendCallback(timerId, null),
                delay, TimeUnit.MILLISECONDS));
        if (previous != null)
            previous.cancel(false);
    }
}

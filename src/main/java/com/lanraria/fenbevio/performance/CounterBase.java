/*
 * Base for sampled counters. Each counter wraps a CounterDefinition, is readied with
 * tryInitialize, reports isInitialized and yields readings through nextValue. It may run event
 * when its value changes, and close releases resources, doing nothing by default.
 */
package com.lanraria.fenbevio.performance;

import java.util.concurrent.ScheduledFuture;

public abstract class CounterBase {
    public final CounterDefinition counterDefinition;

    protected Runnable event = null;

    /** The periodic trigger of event, cancelled when the counter is removed. */
    ScheduledFuture<?> schedule;

    public CounterBase(CounterDefinition counterDefinition) {
        this.counterDefinition = counterDefinition;
    }

    public Runnable getEvent() {
        return event;
    }

    public void setEvent(Runnable event) {
        this.event = event;
    }

    public abstract boolean isInitialized();

    public abstract float nextValue();

    public abstract boolean tryInitialize();

    public void close() {
    }
}

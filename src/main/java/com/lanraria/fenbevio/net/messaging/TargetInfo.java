package com.lanraria.fenbevio.net.messaging;

import com.lanraria.fenbevio.net.IDisposable;

import java.util.concurrent.atomic.AtomicInteger;

import validation.ArgumentChecks;

import functional.Function1;

/**
 * Contains target and target services required for target call.
 */
public class TargetInfo {

    /**
     * The count is atomic because sessions are opened on the bus thread and disposed on scheduler
     * threads.
     */
    private AtomicInteger concurrency;

    private final int maxConcurrency;

    /**
     * Object that can handle message from the source
     */
    public final ITarget Target;

    /**
     * Converts a message into an object that needs to be passed
     * into a call to <see cref="HandleAsync"/> for existing implementations of <see cref="ITarget"/>.
     */
    public final Function1<MessageContent, Object> Deserializer;
    
    /**
     * Converts a target call result into string.
     */
    public final Function1<Object, String> Serializer;

    
    public TargetInfo(ITarget target, Function1<Object, String> serializer, Function1<MessageContent, Object> deserializer, int maxConcurrency)
    {
        concurrency = new AtomicInteger(0);

        ArgumentChecks.requireNotNull(target, "target");
        // The serializer is not checked here. It is only called after a target call succeeds.
        ArgumentChecks.requireNotNull(deserializer, "deserializer");

        Target = target;
        Deserializer = deserializer;
        Serializer = serializer;
        this.maxConcurrency = maxConcurrency;
    }


    /**
     * The count rises when a session is constructed and falls on Dispose. Each session must be
     * disposed exactly once, or the count drifts.
     */
    private class Session implements IDisposable {
        public Session() {
            concurrency.incrementAndGet();
        }


        @Override
        public void Dispose() {
            concurrency.decrementAndGet();
        }
    }

    /**
     * Creates session instance that must be disposed when target processes the call.
     * Maintains the number of currently active target calls.
     */
    public IDisposable CreateSession() {
        return new Session();
    }


    /// <summary>
    /// Gets the current concurrency.
    /// </summary>
    /// <value>The concurrency.</value>
    public int GetConcurrency() {
        return concurrency.get();
    }


    public boolean IsBusy() {
        // The target counts as busy only when the count is strictly above the limit. For example,
        // with maxConcurrency 2, counts 0, 1 and 2 are not busy.
        return concurrency.get() > maxConcurrency;
    }
}

/*
 * Holds one shared Context and pushes it to registered listeners: attach stores it and notifies
 * each listener, and a listener added later receives the current value at once. clearContext drops
 * the value without notifying anyone.
 */
package app.context;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextBroadcaster {
    /**
     * Iteration in attach runs over a snapshot, so listeners can add or remove themselves while
     * being notified; adding the same listener twice keeps one entry.
     */
    private final Set<ContextListener> listeners = new CopyOnWriteArraySet<>();
    private volatile Context context;

    public final Context getContext() {
        return context;
    }

    public final void attach(Context context) {
        this.context = context;
        for (ContextListener listener : listeners) {
            listener.onContextAttached(context);
        }
    }

    public final void clearContext() {
        this.context = null;
    }

    public final void addListener(ContextListener listener) {
        // Read once so the null check and the callback see the same value.
        Context ctx = this.context;
        if (ctx != null) {
            listener.onContextAttached(ctx);
        }
        this.listeners.add(listener);
    }

    public final void removeListener(ContextListener listener) {
        this.listeners.remove(listener);
    }
}

/*
 * Keeps a set of no-argument listeners and calls each one synchronously when fire runs.
 */
package functional;

import java.util.HashSet;
import java.util.Set;

public class Notifier0 {
    /**
     * Because this is a HashSet, adding a listener twice keeps one copy, and call order is
     * unspecified.
     */
    private Set<Action0> listeners = new HashSet<Action0>();

    public void addListener(Action0 listener) {
        listeners.add(listener);
    }

    public void fire() {
        for (Action0 listener : listeners) {
            listener.Handle();
        }
    }

    public void removeListener(Action0 listener) {
        listeners.remove(listener);
    }
}

/*
 * Keeps a set of two-argument listeners and calls each one synchronously with both arguments when
 * fire runs.
 */
package functional;

import java.util.HashSet;
import java.util.Set;

public class Notifier2<T1, T2> {
    private Set<Action2<T1, T2>> listeners = new HashSet<Action2<T1, T2>>();

    public void addListener(Action2<T1, T2> listener) {
        listeners.add(listener);
    }

    public void fire(T1 arg1, T2 arg2) {
        // The HashSet iterator is fail-fast, so adding or removing a listener from inside a
        // handler throws ConcurrentModificationException.
        for (Action2<T1, T2> listener : listeners) {
            listener.Handle(arg1, arg2);
        }
    }

    public void removeListener(Action2<T1, T2> listener) {
        listeners.remove(listener);
    }
}

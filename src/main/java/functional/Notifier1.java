/*
 * Keeps a set of single-argument listeners and passes the same data to each one synchronously on
 * fire.
 */
package functional;

import java.util.HashSet;
import java.util.Set;

public class Notifier1<T> {
    private Set<Action1<T>> listeners = new HashSet<Action1<T>>();

    public void addListener(Action1<T> listener) {
        listeners.add(listener);
    }

    public void fire(T data) {
        // If a listener throws, the remaining listeners are not called, and the exception
        // propagates to the caller of fire.
        for (Action1<T> listener : listeners) {
            listener.Handle(data);
        }
    }

    public void removeListener(Action1<T> listener) {
        listeners.remove(listener);
    }
}

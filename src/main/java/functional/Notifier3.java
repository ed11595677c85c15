/*
 * Passes three arguments to each listener in its private set, synchronously and in hash order.
 */
package functional;

import java.util.HashSet;
import java.util.Set;

public class Notifier3<T1, T2, T3> {
    private Set<Action3<T1, T2, T3>> listeners = new HashSet<Action3<T1, T2, T3>>();

    public void fire(T1 arg1, T2 arg2, T3 arg3) {
        for (Action3<T1, T2, T3> listener : listeners) {
            listener.Handle(arg1, arg2, arg3);
        }
    }
}

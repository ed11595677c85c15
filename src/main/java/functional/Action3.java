/*
 * Three-argument callback with no result, invoked by Notifier3.fire for each listener.
 */
package functional;

public interface Action3<T1, T2, T3> {
    public void Handle(T1 arg1, T2 arg2, T3 arg3);
}

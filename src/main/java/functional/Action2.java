/*
 * Two-argument callback with no result, invoked by Notifier2.fire for each listener.
 */
package functional;

public interface Action2<T1, T2> {
    void Handle(T1 arg1, T2 arg2);
}

/*
 * Single-argument callback with no result, invoked by Notifier1.fire for each listener.
 */
package functional;

public interface Action1<T> {
    public void Handle(T arg);
}

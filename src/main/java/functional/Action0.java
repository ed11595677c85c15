/*
 * Callback with no arguments and no result, invoked by Notifier0.fire.
 */
package functional;

public interface Action0 {
    public void Handle();
}

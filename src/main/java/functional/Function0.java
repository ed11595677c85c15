/*
 * Callback with no arguments that returns a result and declares no checked exceptions.
 */
package functional;

public interface Function0<TResult> {
    TResult Handle();
}

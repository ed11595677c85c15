/*
 * Single-argument function that may throw; AsyncNotifier uses it for Task-returning listeners.
 */
package functional;

public interface Function1<T, Result> {
    Result Handle(T arg) throws Exception;
}

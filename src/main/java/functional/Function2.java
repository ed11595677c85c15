/*
 * Two-argument function returning a result, declared without checked exceptions.
 */
package functional;

public interface Function2<T1, T2, Result> {
    Result Handle(T1 arg1, T2 arg2);
}

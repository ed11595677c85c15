/*
 * Immutable pair whose two fields are set once in the constructor.
 */
package functional;

public class Pair2<T1, T2> {

    public Pair2(T1 item1, T2 item2) {

        this.first = item1;
        this.second = item2;
    }

    public final T1 first;
    public final T2 second;
}

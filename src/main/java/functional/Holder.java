/*
 * Mutable box around one value, usable wherever a Nothing is expected.
 */
package functional;

public class Holder<T> extends Nothing {
    public T value;

    public Holder(T value) {
        this.value = value;
    }
}

package sync;

/**
 * A mutable slot for handing a value out of a callback.
 */
public class ValueHolder<T> {
    public volatile T value;

    public void set(T value) {
        this.value = value;
    }
}

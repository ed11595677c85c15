package com.lanraria.fenbevio.blackboard;

/**
 * Holds one value, so that a method can hand a result back through a parameter.
 */
public class Ref<T> {

    private T value;

    public Ref() {
    }

    public Ref(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}

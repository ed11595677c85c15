package com.lanraria.fenbevio.blackboard;

import bolts.Capture;

/**
 * Holds one value, so that a method can hand a result back through a parameter: bolts' Capture
 * under the name the blackboard uses.
 */
public class Ref<T> extends Capture<T> {

    public Ref() {
    }

    public Ref(T value) {
        super(value);
    }
}

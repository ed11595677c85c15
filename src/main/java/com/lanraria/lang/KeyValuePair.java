package com.lanraria.lang;

/**
 * A blackboard entry as the page script sees it: {"key": ..., "value": ...}.
 */
public class KeyValuePair {
    public String key;
    public Object value;

    public KeyValuePair(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}

package com.lanraria.fenbevio.blackboard;

public class BlackboardPair {

    public final String Key;
    public final Expirable Value;

    public BlackboardPair(String key, Expirable value) {
        Key = key;
        Value = value;
    }
}

package com.lanraria.fenbevio.blackboard;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A blackboard value together with the time it expires.
 */
public class Expirable<T> {

    /** The expiration time of values that never expire. */
    public static final DateTime NeverExpiredTime = new DateTime(9999, 12, 31, 23, 59, 59, 999, DateTimeZone.UTC);

    public final T Value;
    public final DateTime ExpirationTime;

    public Expirable(T value, DateTime expirationTime) {
        Value = value;
        ExpirationTime = expirationTime;
    }

    @Override
    public String toString() {
        return String.valueOf(Value);
    }
}

/*
 * Holds the Unix epoch, zero milliseconds, as the minimum DateTime constant.
 */
package com.lanraria.fenbevio.net;

import org.joda.time.DateTime;

public class DateTimeConsts {
    public static final DateTime MinValue = new DateTime(0);
}

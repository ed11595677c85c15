/*
 * Lists the day selectors for maintenance tasks and converts them to and from capitalized text.
 * The selectors are the single weekdays plus Daily, Weekdays, Weekend and Never.
 */
package com.lanraria.configuration.data;

import java.io.IOException;

public enum MaintenanceTaskDay {
    /**
     * Constants are in alphabetical order, not calendar order, so ordinal() and compareTo do not
     * follow the week.
     */
    DAILY, FRIDAY, MONDAY, NEVER, SATURDAY, SUNDAY, THURSDAY, TUESDAY, WEDNESDAY, WEEKDAYS, WEEKEND;

    public String toValue() {switch (this) {
        case DAILY: return "Daily";
        case FRIDAY: return "Friday";
        case MONDAY: return "Monday";
        case NEVER: return "Never";
        case SATURDAY: return "Saturday";
        case SUNDAY: return "Sunday";
        case THURSDAY: return "Thursday";
        case TUESDAY: return "Tuesday";
        case WEDNESDAY: return "Wednesday";
        case WEEKDAYS: return "Weekdays";
        case WEEKEND: return "Weekend";
    }
    return null;
    }

    /**
     * Each string is compared exactly and in turn. For example, "Weekend" passes the ten earlier
     * checks and returns WEEKEND, while "weekend" throws the IOException.
     */
    public static MaintenanceTaskDay forValue(String value) throws IOException {
        if (value.equals("Daily")) return DAILY;
        if (value.equals("Friday")) return FRIDAY;
        if (value.equals("Monday")) return MONDAY;
        if (value.equals("Never")) return NEVER;
        if (value.equals("Saturday")) return SATURDAY;
        if (value.equals("Sunday")) return SUNDAY;
        if (value.equals("Thursday")) return THURSDAY;
        if (value.equals("Tuesday")) return TUESDAY;
        if (value.equals("Wednesday")) return WEDNESDAY;
        if (value.equals("Weekdays")) return WEEKDAYS;
        if (value.equals("Weekend")) return WEEKEND;
        throw new IOException("Cannot deserialize MaintenanceTaskDay");
    }
}

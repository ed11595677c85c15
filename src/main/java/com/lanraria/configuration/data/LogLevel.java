/*
 * Converts log levels between enum constants and capitalized text such as "Verbose", with forValue
 * undoing toValue.
 */
package com.lanraria.configuration.data;

import java.io.IOException;

public enum LogLevel {
    ERROR, INFO, NONE, VERBOSE, WARNING;

    public String toValue() {
        switch (this) {
            case ERROR:         return "Error";
            case INFO:          return "Info";
            case NONE:          return "None";
            case VERBOSE:       return "Verbose";
            case WARNING:       return "Warning";
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive, so "verbose" throws the IOException, and a null
     * argument throws NullPointerException from the equals call.
     */
    public static LogLevel forValue(String value) throws IOException {
        if (value.equals("Error")) return ERROR;
        if (value.equals("Info")) return INFO;
        if (value.equals("None")) return NONE;
        if (value.equals("Verbose")) return VERBOSE;
        if (value.equals("Warning")) return WARNING;
        throw new IOException("Cannot deserialize LogLevel");
    }
}

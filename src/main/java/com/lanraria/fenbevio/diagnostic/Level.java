/*
 * Represents severity levels as ordered integers, where a higher number means more severe.
 * Comparisons go through toInt and isGreaterOrEqual. fromInt maps any integer to the nearest named
 * level at or below it.
 */
package com.lanraria.fenbevio.diagnostic;

public class Level {

    /**
     * OFF and ALL sit at the int extremes, so no other named level reaches OFF and every level
     * passes ALL.
     */
    final static public int OFF_INT = Integer.MAX_VALUE;
    final static public int FATAL_INT = 50;
    final static public int ERROR_INT = 40;
    final static public int WARN_INT = 30;
    final static public int INFO_INT = 20;
    final static public int DEBUG_INT = 10;
    final static public int TRACE_INT = 0;
    final static public int ALL_INT = Integer.MIN_VALUE;

    final public static Level OFF = new Level(OFF_INT, "OFF");

    final public static Level FATAL = new Level(FATAL_INT, "FATAL");
    final public static Level ERROR = new Level(ERROR_INT, "ERROR");
    final public static Level WARN = new Level(WARN_INT, "WARN");
    final public static Level INFO = new Level(INFO_INT, "INFO");
    final public static Level DEBUG = new Level(DEBUG_INT, "DEBUG");
    final public static Level TRACE = new Level(TRACE_INT, "TRACE");

    final public static Level ALL = new Level(ALL_INT, "ALL");


    String levelStr;
    int level;

    protected Level(int level, String levelStr) {
        this.level = level;
        this.levelStr = levelStr;
    }


    /**
     * Equality looks only at the integer, so the level string plays no part.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Level) {
            Level r = (Level) o;
            return this.level == r.level;
        } else
            return false;
    }

    /**
     * Returns an integer representation of this level.
     */
    public int toInt() {
        return level;
    }

    /**
     * Returns true if this level is at least as high as the given one.
     */
    public boolean isGreaterOrEqual(Level r) {
        // Used with an event level against a logger threshold: DEBUG.isGreaterOrEqual(INFO)
        // compares 10 >= 20, which is false.
        return level >= r.level;
    }


    /**
     * Returns the string representation of this priority.
     */
    @Override
    public String toString() {
        return levelStr;
    }

    /**
     * Checks thresholds from the top down: 35 gives WARN, 20 gives INFO, any negative value gives
     * ALL and Integer.MAX_VALUE gives OFF.
     */
    static public Level fromInt(int level) {
        if (level >= OFF_INT) {
            return OFF;
        } else if (level >= FATAL_INT) {
            return FATAL;
        } else if (level >= ERROR_INT) {
            return ERROR;
        } else if (level >= WARN_INT) {
            return WARN;
        } else if (level >= INFO_INT) {
            return INFO;
        } else if (level >= DEBUG_INT) {
            return DEBUG;
        } else if (level >= TRACE_INT) {
            return TRACE;
        } else {
            return ALL;
        }
    }
}

package validation;

/**
 * State checks: each throws IllegalStateException. The variously named members are the names the
 * callers use.
 */
public final class StateChecks {

    private StateChecks() {
    }

    /**
     * Throws when value, a part that must be set up by now, is null.
     */
    public static void checkInitialized(Object value) {
        if (value == null)
            throw new IllegalStateException("Not initialized");
    }

    public static void notNull(Object value) {
        checkInitialized(value);
    }

    public static void NotNull(Object value) {
        checkInitialized(value);
    }

    /**
     * Throws when value, a part that must not be set up yet, is already set.
     */
    public static void checkUninitialized(Object value) {
        if (value != null)
            throw new IllegalStateException("Already initialized");
    }

    public static void checkState(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException(message);
    }

    public static void check(boolean condition, String message) {
        checkState(condition, message);
    }

    public static void IsTrue(boolean condition, String message) {
        checkState(condition, message);
    }
}

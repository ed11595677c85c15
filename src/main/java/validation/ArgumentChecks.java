package validation;

/**
 * Argument checks: each throws IllegalArgumentException naming the argument. The variously named
 * members are the names the callers use.
 */
public final class ArgumentChecks {

    private ArgumentChecks() {
    }

    public static void checkNotNull(Object value, String name) {
        if (value == null)
            throw new IllegalArgumentException(name + " must not be null");
    }

    public static void notNull(Object value, String name) {
        checkNotNull(value, name);
    }

    public static void NotNull(Object value, String name) {
        checkNotNull(value, name);
    }

    public static void CheckNotNull(Object value, String name) {
        checkNotNull(value, name);
    }

    public static void ThrowIfNull(Object value, String name) {
        checkNotNull(value, name);
    }

    public static void requireNotNull(Object value, String name) {
        checkNotNull(value, name);
    }

    public static void requireNonNull(Object value, String name) {
        checkNotNull(value, name);
    }

    public static void checkNotNullArgument(Object value, String name) {
        checkNotNull(value, name);
    }

    /**
     * Rejects null and "".
     */
    public static void checkNotEmpty(String value, String name) {
        checkNotNull(value, name);
        if (value.isEmpty())
            throw new IllegalArgumentException(name + " must not be empty");
    }

    public static void notEmpty(String value, String name) {
        checkNotEmpty(value, name);
    }

    public static void NotEmpty(String value, String name) {
        checkNotEmpty(value, name);
    }

    public static void requireNonEmpty(String value, String name) {
        checkNotEmpty(value, name);
    }

    public static void requireNotEmpty(String value, String name) {
        checkNotEmpty(value, name);
    }

    /**
     * Rejects null, "" and white space only.
     */
    public static void notNullOrBlank(String value, String name) {
        checkNotNull(value, name);
        if (value.trim().isEmpty())
            throw new IllegalArgumentException(name + " must not be blank");
    }

    public static void IsTrue(boolean condition, String message) {
        if (!condition)
            throw new IllegalArgumentException(message);
    }

    public static void checkArgument(boolean condition, String name, String message) {
        if (!condition)
            throw new IllegalArgumentException(name + ": " + message);
    }

    public static void Require(boolean condition, String name, String message) {
        checkArgument(condition, name, message);
    }

    public static void require(boolean condition, String name, String message) {
        checkArgument(condition, name, message);
    }
}

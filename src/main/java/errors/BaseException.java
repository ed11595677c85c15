package errors;

import java.text.MessageFormat;

/**
 * Base of the app's checked exceptions; a message with arguments is formatted with {0}, {1}, ...
 * placeholders.
 */
public class BaseException extends Exception {
    public BaseException(Exception cause) {
        super(cause);
    }

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Object... args) {
        super(MessageFormat.format(message, args));
    }

    public BaseException(Exception cause, String message) {
        super(message, cause);
    }
}

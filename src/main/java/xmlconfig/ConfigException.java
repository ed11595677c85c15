/*
 * Configuration error whose four constructors pass a cause, a message, a message with arguments,
 * or a cause and a message straight to BaseException.
 */
package xmlconfig;

import errors.BaseException;

public class ConfigException extends BaseException {
    public ConfigException(Exception ex) {
        super(ex);
    }

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Object... args) {
        super(message, args);
    }

    public ConfigException(Exception ex, String message) {
        super(ex, message);
    }

}

package com.lanraria.fenbevio;

public class RegistrationError {
    public int code;
    public String message;

    /**
     * Defaults to code -1 with no message.
     */
    public RegistrationError() {
        code = -1;
        message = null;
    }

    public RegistrationError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

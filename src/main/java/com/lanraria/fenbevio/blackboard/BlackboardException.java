package com.lanraria.fenbevio.blackboard;

public class BlackboardException extends Exception {

    public BlackboardException(String message) {
        super(message);
    }

    public BlackboardException(String message, Throwable cause) {
        super(message, cause);
    }
}

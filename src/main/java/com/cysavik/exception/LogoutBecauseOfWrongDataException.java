package com.cysavik.exception;

public class LogoutBecauseOfWrongDataException extends RuntimeException {
    public LogoutBecauseOfWrongDataException(String message) {
        super(message);
    }
}

package com.cysavik.exception;

public class LogoutBecauseOfInvalidateTokenException extends RuntimeException {
    public LogoutBecauseOfInvalidateTokenException(String message) {
        super(message);
    }
}

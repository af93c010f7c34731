package com.cysavik.exception;

public class ApiIncorrectTokenException extends RuntimeException {
    public ApiIncorrectTokenException(String message) {
        super(message);
    }

    public ApiIncorrectTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.cysavik.exception;

public class MainThreadPoolErrorException extends RuntimeException {
    public MainThreadPoolErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}

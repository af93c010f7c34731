package com.cysavik.exception;

public class TimeFormatException extends RuntimeException {
    public TimeFormatException(String message) {
        super(message);
    }
}

package com.cysavik.exception;

public class OnStopException extends RuntimeException {
    public OnStopException(Throwable cause) {
        super(cause);
    }
}

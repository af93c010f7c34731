package com.cysavik.exception;

/**
 * Reported when something went wrong that the app recovers from.
 */
public class NonFatalException extends RuntimeException {
    public NonFatalException(String message) {
        super(message);
    }

    public NonFatalException(Throwable cause) {
        super(cause);
    }
}

package com.cysavik.util;

/**
 * An unchecked exception the app builds only to report a non-fatal state (its message says
 * what was wrong).
 */
public class CustomRuntimeException extends RuntimeException {

    public CustomRuntimeException(String message) {
        super(message);
    }

    public CustomRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public CustomRuntimeException(Throwable cause) {
        super(cause);
    }
}

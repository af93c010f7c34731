package com.cysavik.exception;

/**
 * Reported as a non-fatal when push-token registration is skipped because there is no token.
 */
public class GcmSkipTokenIsNullException extends RuntimeException {
    public GcmSkipTokenIsNullException(String message) {
        super(message);
    }
}

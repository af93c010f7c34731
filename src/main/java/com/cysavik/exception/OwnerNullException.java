package com.cysavik.exception;

/**
 * Reported as a non-fatal when a pushed message has no owner, so the push is skipped.
 */
public class OwnerNullException extends RuntimeException {
    public OwnerNullException(String message) {
        super(message);
    }
}

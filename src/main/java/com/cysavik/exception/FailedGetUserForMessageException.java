package com.cysavik.exception;

/**
 * Reported as a non-fatal when the sender of an incoming message cannot be found or loaded.
 */
public class FailedGetUserForMessageException extends RuntimeException {
    public FailedGetUserForMessageException(String message) {
        super(message);
    }
}

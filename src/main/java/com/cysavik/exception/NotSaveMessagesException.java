package com.cysavik.exception;

/**
 * Reported as a non-fatal when incoming messages are not saved because they already exist or were cancelled.
 */
public class NotSaveMessagesException extends RuntimeException {
    public NotSaveMessagesException(String message) {
        super(message);
    }
}

package com.cysavik.exception;

/**
 * Reported as a non-fatal when an incoming message has no id.
 */
public class MessageIdIsNullException extends RuntimeException {
    public MessageIdIsNullException(String message) {
        super(message);
    }
}

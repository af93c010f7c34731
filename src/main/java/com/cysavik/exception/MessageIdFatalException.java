package com.cysavik.exception;

/**
 * Reported when a message row found by internal id carries another server id than the message
 * that was looked for, so two messages share one internal id.
 */
public class MessageIdFatalException extends FatalException {
    public MessageIdFatalException(String message) {
        super(message);
    }
}

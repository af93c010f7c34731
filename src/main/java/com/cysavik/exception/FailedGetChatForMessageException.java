package com.cysavik.exception;

/**
 * Reported as a non-fatal when an incoming message names a chat that cannot be found or loaded.
 */
public class FailedGetChatForMessageException extends RuntimeException {
    public FailedGetChatForMessageException(String message) {
        super(message);
    }
}

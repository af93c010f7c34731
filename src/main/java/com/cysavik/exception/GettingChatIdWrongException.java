package com.cysavik.exception;

/**
 * Reported as a non-fatal when a message comes back for processing with a chat id that does not match.
 */
public class GettingChatIdWrongException extends RuntimeException {
    public GettingChatIdWrongException(String message) {
        super(message);
    }
}

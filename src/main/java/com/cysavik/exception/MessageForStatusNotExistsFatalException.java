package com.cysavik.exception;

/**
 * Reported when a read, delivered or played status names a message that is not stored.
 */
public class MessageForStatusNotExistsFatalException extends RuntimeException {
    public MessageForStatusNotExistsFatalException(String message) {
        super(message);
    }
}

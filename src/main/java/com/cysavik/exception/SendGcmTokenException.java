package com.cysavik.exception;

/**
 * Reported as a non-fatal when sending the push token to the server fails.
 */
public class SendGcmTokenException extends RuntimeException {
    public SendGcmTokenException(Throwable cause) {
        super(cause);
    }
}

package com.cysavik.exception;

/**
 * Reported as a non-fatal when sending the push token to the server fails while there is no network.
 */
public class SendGcmTokenNoNetworkException extends RuntimeException {
    public SendGcmTokenNoNetworkException(Throwable cause) {
        super(cause);
    }
}

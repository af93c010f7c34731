package com.cysavik.api;

/**
 * Reported as a non-fatal when a request times out; the message is the warning report JSON.
 */
public class HttpTimeoutExceptionCritical extends RuntimeException {
    public HttpTimeoutExceptionCritical(String message) {
        super(message);
    }
}

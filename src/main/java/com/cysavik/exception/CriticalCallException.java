package com.cysavik.exception;

/**
 * Reported when a call session is in a state it should never reach.
 */
public class CriticalCallException extends RuntimeException {
    public CriticalCallException(String message) {
        super(message);
    }
}

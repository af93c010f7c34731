package com.dalromex.core.util;

/**
 * A failure of the call signalling or media connection, carried with call events.
 */
public class RTCException extends Exception {

    public RTCException(String message) {
        super(message);
    }

    public RTCException(String message, Throwable cause) {
        super(message, cause);
    }
}

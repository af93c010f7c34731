package com.cysavik.exception;

/**
 * Reported when the audio routing of a call (speaker, headset, Bluetooth) fails.
 */
public class AudioCallException extends RuntimeException {
    public AudioCallException(Throwable cause) {
        super(cause);
    }
}

package com.cysavik.exception;

/**
 * Reported when ARCore could not be installed or its session could not be made.
 */
public class ARCoreException extends RuntimeException {
    public ARCoreException(String message) {
        super(message);
    }

    public ARCoreException(Throwable cause) {
        super(cause);
    }
}

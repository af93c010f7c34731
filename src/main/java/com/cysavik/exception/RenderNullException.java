package com.cysavik.exception;

/**
 * Reported when a render call finds no renderer or engine.
 */
public class RenderNullException extends RuntimeException {
    public RenderNullException(String message) {
        super(message);
    }

    public RenderNullException(Throwable cause) {
        super(cause);
    }
}

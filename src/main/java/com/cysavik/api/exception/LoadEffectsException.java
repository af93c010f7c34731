/*
 * Unchecked exception outside the ApiException hierarchy, so it carries no ApiResultType and needs
 * no throws clause. Its constructors pass straight to RuntimeException, and it uses the standard
 * cause chain.
 */
package com.cysavik.api.exception;

public class LoadEffectsException extends RuntimeException{

    public LoadEffectsException() {
        super();
    }

    public LoadEffectsException(String message) {
        super(message);
    }

    public LoadEffectsException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoadEffectsException(Throwable cause) {
        super(cause);
    }

    protected LoadEffectsException(String message, Throwable cause,
                                   boolean enableSuppression,
                                   boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}

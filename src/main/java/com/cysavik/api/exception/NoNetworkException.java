/*
 * A NetworkFailException subtype, so it is also typed NETWORK_ERROR.
 */
package com.cysavik.api.exception;

public class NoNetworkException extends NetworkFailException {
    public NoNetworkException() {
        super();
    }

    public NoNetworkException(String s) {
        super(s);
    }
}

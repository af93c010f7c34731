/*
 * Signals an authentication failure; both constructors fix the result type to AUTH_ERROR.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class AuthFailedException extends ApiException {

    public AuthFailedException() {
        super(ApiResultType.AUTH_ERROR);
    }

    public AuthFailedException(String detailMessage) {
        super(detailMessage, ApiResultType.AUTH_ERROR);
    }
}

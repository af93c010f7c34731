/*
 * Signals a rejected full name; both constructors fix the result type to BAD_REQUEST_FULL_NAME,
 * optionally with a message.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class BadRequestFullNameException extends ApiException {
    public BadRequestFullNameException() {
        super(ApiResultType.BAD_REQUEST_FULL_NAME);
    }

    public BadRequestFullNameException(String detailMessage) {
        super(detailMessage, ApiResultType.BAD_REQUEST_FULL_NAME);
    }
}

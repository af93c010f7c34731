/*
 * Signals a WRONG_CODE result; both constructors fix that type, with or without a message.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class WrongCodeException extends ApiException {
    public WrongCodeException() {
        super(ApiResultType.WRONG_CODE);
    }

    public WrongCodeException(String detailMessage) {
        super(detailMessage, ApiResultType.WRONG_CODE);
    }
}

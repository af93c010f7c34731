/*
 * Signals a NOT_FOUND_ERROR result; both constructors fix that type, with or without a message.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class NotFoundException extends ApiException {
    public NotFoundException() {
        super(ApiResultType.NOT_FOUND_ERROR);
    }

    public NotFoundException(String detailMessage) {
        super(detailMessage, ApiResultType.NOT_FOUND_ERROR);
    }
}

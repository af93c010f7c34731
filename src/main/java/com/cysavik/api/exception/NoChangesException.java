/*
 * Signals a NO_CHANGES_EXCEPTION result; both constructors fix that type, and the second also sets
 * the exception message.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class NoChangesException extends ApiException {
    public NoChangesException() {
        super(ApiResultType.NO_CHANGES_EXCEPTION);
    }

    public NoChangesException(String detailMessage) {
        super(detailMessage, ApiResultType.NO_CHANGES_EXCEPTION);
    }
}

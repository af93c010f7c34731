/*
 * Signals a blacklist result; both constructors fix the result type to BLACKLIST, with or without
 * a message.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class BlacklistException extends ApiException {
    public BlacklistException() {
        super(ApiResultType.BLACKLIST);
    }

    public BlacklistException(String detailMessage) {
        super(detailMessage, ApiResultType.BLACKLIST);
    }
}

/*
 * Signals a response parse failure typed PARSE_RESPONSE_ERROR.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class ParseResponseException extends ApiException {

    public ParseResponseException() {
        super(ApiResultType.PARSE_RESPONSE_ERROR);
    }

    public ParseResponseException(String detailMessage) {
        super(detailMessage, ApiResultType.PARSE_RESPONSE_ERROR);
    }

    /**
     * Goes through ApiException(Throwable), which sets COMMON_ERROR and keeps e as
     * getOtherException().
     */
    public ParseResponseException(Throwable e) {
        super(e);
    }
}

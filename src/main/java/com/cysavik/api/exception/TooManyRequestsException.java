/*
 * Signals a TOO_MANY_REQUEST result; every constructor fixes that type.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class TooManyRequestsException extends ApiException {

    /**
     * Kept as the raw string given, and never parsed here. It is null unless the two-argument
     * constructor is used.
     */
    private String waitTime;

    public TooManyRequestsException() {
        super(ApiResultType.TOO_MANY_REQUEST);
    }

    public TooManyRequestsException(String detailMessage) {
        super(detailMessage, ApiResultType.TOO_MANY_REQUEST);
    }

    public TooManyRequestsException(String detailMessage, String waitTime){
        super(detailMessage, ApiResultType.TOO_MANY_REQUEST);
        this.waitTime = waitTime;
    }

    public String getWaitTime() {
        return waitTime;
    }
}

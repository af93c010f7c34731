/*
 * Signals a RETROFIT_ERROR result; every constructor uses that type.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class RetrofitException extends ApiException {

    /**
     * Set only by the ApiError constructor and null for the other two, so callers of getApiError()
     * must handle null.
     */
    private ApiError mApiError;

    public RetrofitException() {
        super(ApiResultType.RETROFIT_ERROR);
    }

    public RetrofitException(String detailMessage) {
        super(detailMessage, ApiResultType.RETROFIT_ERROR);
    }

    public RetrofitException(ApiError apiError) {
        super(ApiResultType.RETROFIT_ERROR);
        mApiError = apiError;
    }

    public ApiError getApiError() {
        return mApiError;
    }
}

/*
 * Checked exception that tags each failure with an ApiResultType. It can also keep a wrapped
 * Throwable outside the standard cause chain, and a message meant for the user.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class ApiException extends Exception {

    /**
     * Set to COMMON_ERROR when no type is given; subclasses pass their own.
     */
    protected ApiResultType mApiResultType;
    /**
     * Kept apart from super, so getCause() stays null even when a Throwable is passed in.
     */
    private Throwable mOtherException;
    /**
     * Never assigned here; stays null unless a subclass sets it.
     */
    protected String mDetailForUser;

    public ApiException(Throwable e) {
        this();
        mOtherException = e;
    }

    public ApiException(Throwable e, ApiResultType resultType) {
        this(resultType);
        mOtherException = e;
    }

    public ApiException() {
        this(ApiResultType.COMMON_ERROR);
    }

    public ApiException(ApiResultType apiResultType) {
        mApiResultType = apiResultType;
    }

    public ApiException(String detailMessage) {
        this(detailMessage, ApiResultType.COMMON_ERROR);
    }

    public ApiException(String detailMessage, ApiResultType apiResultType) {
        super(detailMessage);
        mApiResultType = apiResultType;
    }

    public ApiResultType getApiResultType() {
        return mApiResultType;
    }

    public Throwable getOtherException() {
        return mOtherException;
    }

    public String getDetailForUser() {
        return mDetailForUser;
    }
}

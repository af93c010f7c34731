package com.cysavik.api;

import com.cysavik.api.exception.ApiException;

/**
 * A 400 whose phone error is "Invalid Phone".
 */
public class InvalidPhoneException extends ApiException {
    public InvalidPhoneException() {
        super(ApiResultType.INVALID_PHONE);
    }
}

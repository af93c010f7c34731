/*
 * Signals TOO_SHORT_FULL_NAME; its only constructor takes no message.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class TooShortFullNameException extends ApiException {
    public TooShortFullNameException() {
        super(ApiResultType.TOO_SHORT_FULL_NAME);
    }
}

/*
 * Signals a NO_IMAGE_ERROR result; both constructors fix that type, and one adds an exception
 * message.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class NoImageException extends ApiException {

    public NoImageException() {
        super(ApiResultType.NO_IMAGE_ERROR);
    }

    public NoImageException(String detailMessage) {
        super(detailMessage, ApiResultType.NO_IMAGE_ERROR);
    }
}

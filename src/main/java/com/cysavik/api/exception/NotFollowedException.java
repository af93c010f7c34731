/*
 * Signals the NOT_FOLLOWER result type; both constructors fix it, and the second also sets the
 * exception message.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class NotFollowedException extends ApiException {
    public NotFollowedException() {
        super(ApiResultType.NOT_FOLLOWER);
    }

    public NotFollowedException(String detailMessage) {
        super(detailMessage, ApiResultType.NOT_FOLLOWER);
    }}

/*
 * Signals a network failure typed NETWORK_ERROR; NoNetworkException extends it, so catching this
 * also catches that.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class NetworkFailException extends ApiException {
    public NetworkFailException() {
        super(ApiResultType.NETWORK_ERROR);
    }

    public NetworkFailException(String s) {
        super(s, ApiResultType.NETWORK_ERROR);
    }
}

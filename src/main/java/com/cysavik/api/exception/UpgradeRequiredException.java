/*
 * Signals that an upgrade is required; the two-argument form chooses the result type from the type
 * string.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class UpgradeRequiredException extends ApiException {
    public static final String ALERT = "alert";

    private String mType;

    public UpgradeRequiredException(String type, String message) {
        // Only "alert" gives UPGRADE_REQUIRED_ALERT. Any other value, null included, gives
        // UPGRADE_REQUIRED, since ALERT.equals(null) is false.
        super(ALERT.equals(type)? ApiResultType.UPGRADE_REQUIRED_ALERT : ApiResultType.UPGRADE_REQUIRED);
        mType = type;
        mDetailForUser = message;
    }

    public UpgradeRequiredException(String detailMessage) {
        super(detailMessage, ApiResultType.UPGRADE_REQUIRED);
    }

    public String getType() {
        return mType;
    }
}

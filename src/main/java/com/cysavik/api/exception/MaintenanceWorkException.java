/*
 * Signals maintenance work, always typed MAINTENANCE_WORK_ALERT whatever the type string is.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class MaintenanceWorkException extends ApiException {
    public static final String ALERT = "alert";

    private String mType;

    /**
     * Stores the type string, and puts the message in the user-facing detail rather than the
     * exception message.
     */
    public MaintenanceWorkException(String type, String message) {
        super(ApiResultType.MAINTENANCE_WORK_ALERT);
        mType = type;
        mDetailForUser = message;
    }

    public MaintenanceWorkException(String detailMessage) {
        super(detailMessage, ApiResultType.MAINTENANCE_WORK_ALERT);
    }

    public String getType() {
        return mType;
    }
}

package com.cysavik.api;

/**
 * Outcome of an API operation, carried by ApiResult and ApiException. SmsConfirmAuthActivity
 * switches on ordinals: OK 0, NETWORK_ERROR 4, TOO_MANY_REQUEST 9.
 */
public enum ApiResultType {
    OK,
    COMMON_ERROR,
    OTHER_ERROR,
    AUTH_ERROR,
    NETWORK_ERROR,
    WRONG_CODE,
    INVALID_PHONE,
    TOO_SHORT_FULL_NAME,
    BAD_REQUEST_FULL_NAME,
    TOO_MANY_REQUEST,
    BLACKLIST,
    NOT_FOLLOWER,
    NOT_FOUND_ERROR,
    NO_IMAGE_ERROR,
    NO_CHANGES_EXCEPTION,
    PARSE_RESPONSE_ERROR,
    RETROFIT_ERROR,
    UPGRADE_REQUIRED,
    UPGRADE_REQUIRED_ALERT,
    MAINTENANCE_WORK_ALERT,
    DB_LOAD_CHAT_LIST_EXCEPTION
}

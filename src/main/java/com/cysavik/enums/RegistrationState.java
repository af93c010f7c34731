package com.cysavik.enums;

/**
 * Keys are set explicitly, from -1 for IS_DEFAULT up to 4, so reordering constants does not change
 * getKey(). STATE holds a key name string.
 */
public enum RegistrationState {

    // Default enum element, no activity in which the user needs to start
    IS_DEFAULT(-1),

    // The user needs to enter the phone number in Phone Auth.
    IS_PHONE_AUTH(0),

    // The user needs to enter the SMS-code in Confirm SMS Auth.
    IS_CONFIRM_SMS_AUTH(1),

    // The user needs to enter the phone number in Phone Adding.
    IS_PHONE_ADDING(2),

    // The user needs to enter the SMS-code in Confirm SMS Adding.
    IS_CONFIRM_SMS_ADDING(3),

    // The user needs to go to Registration in User Preparing.
    IS_USER_PREPARING(4);

    public static final String STATE = "registration_state";

    private final int mKey;

    RegistrationState(final int key) {
        mKey = key;
    }

    public int getKey() {
        return mKey;
    }
}

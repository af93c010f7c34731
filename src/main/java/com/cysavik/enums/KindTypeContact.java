/*
 * Two contact kinds; LIST_CONTACTS makes TypesContact.isAvailable return true outright.
 */
package com.cysavik.enums;

public enum KindTypeContact {
    ONLY_INVITE,

    LIST_CONTACTS
}

/*
 * Two states for a chat list: NORMAL and TRANSLATION_WITH_MIDDLE.
 */
package com.cysavik.enums;

public enum StateListChats {
    NORMAL,
    TRANSLATION_WITH_MIDDLE
}

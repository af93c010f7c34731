/*
 * Kinds of chat change that a ChatChangeEvent holds in its type set and checks with contains or
 * containsAny.
 */
package com.cysavik.events;

public enum ChatChangeEventType {
    NAME_UPDATED,
    AVATAR_UPDATED,
    ADMIN_CHANGED,
    LAST_MESSAGE,
    CHANGE_READ_MESSAGE,
    ADD_OR_REMOVE_USERS,
    CHANGE_DISTURB,
    CLEAR_HISTORY,
    NEW,

    DELETE,

    LEAVE,
    SUGGESTION_STATUS,
    INIT_LIST,
    NEXT_PAGE_INIT_LIST
}

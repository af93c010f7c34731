package com.cysavik.model.chat;

/**
 * The signed-in user, reached by the same static calls as CurrentUser.
 */
public final class CurrentUserHolder extends CurrentUser {
}

package com.cysavik.model.chat;

/**
 * The body of a global user search: the users found, under the "users" key.
 */
public class GlobalSearchResult extends UsersResponse {
}

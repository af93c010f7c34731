package com.cysavik.model.chat;

import com.cysavik.api.response.UsersResponse;

/**
 * The body of a global user search: the users found, under the "users" key.
 */
public class GlobalSearchResult extends UsersResponse {
}

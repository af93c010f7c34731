package com.cysavik.api.response.auth;

import com.google.gson.a.c;
import com.cysavik.api.ApiService;

public class AuthSession {
    @c(a = "is_new")
    public boolean isNew = true;

    @c(a = "id")
    public long id;

    @c(a = "token")
    public String token;

    /**
     * Valid only with a positive id and a non-blank token.
     */
    public final boolean isValid() {
        return this.id > 0 && ApiService.isNotBlank(this.token);
    }
}

/*
 * Holds a login session read from JSON. isValid is true only when id is positive and ApiService
 * finds the token not blank.
 */
package com.cysavik.api.response.auth;

import com.google.gson.annotations.SerializedName;
import com.cysavik.api.ApiService;

public class AuthSession {
    @SerializedName("is_new")
    public boolean isNew = true;

    @SerializedName("id")
    public long id;

    @SerializedName("token")
    public String token;

    public final boolean isValid() {
        return this.id > 0 && ApiService.isNotBlank(this.token);
    }
}

/*
 * Gson model whose users list is read from the "users" JSON key.
 */
package com.cysavik.model.chat

import com.google.gson.annotations.SerializedName
import com.cysavik.database2.User

open class UsersResponse {
    @SerializedName("users")
    lateinit var users: List<User>
}

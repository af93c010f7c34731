/*
 * Holds a list of users and the server time as a double, both filled from JSON by Gson.
 */
package com.cysavik.api.response;

import com.google.gson.annotations.SerializedName;
import com.cysavik.database2.User;

import java.util.List;

@SuppressWarnings("CanBeFinal")
public class UsersResponse {
    public static final String TAG = MessagePage.class.getSimpleName();

    @SerializedName("users")
    public List<User> users;
    @SerializedName("server_time")
    public double serverTime;
}

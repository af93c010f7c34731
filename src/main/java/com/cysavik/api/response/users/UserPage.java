/*
 * One page of users from JSON, with next as a string and the results kept in an ArrayList.
 */
package com.cysavik.api.response.users;

import com.google.gson.annotations.SerializedName;
import com.cysavik.database2.User;

import java.util.ArrayList;

@SuppressWarnings("CanBeFinal")
public final class UserPage {
    @SerializedName("next")
    public String next;

    @SerializedName("results")
    public ArrayList<User> results;
}

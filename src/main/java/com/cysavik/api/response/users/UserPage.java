package com.cysavik.api.response.users;

import com.google.gson.a.c;
import com.cysavik.database2.User;

import java.util.ArrayList;

@SuppressWarnings("CanBeFinal")
public final class UserPage {
    /**
     * Reference to the next page, paired with this page's users.
     */
    @c(a = "next")
    public String next;

    @c(a = "results")
    public ArrayList<User> results;
}

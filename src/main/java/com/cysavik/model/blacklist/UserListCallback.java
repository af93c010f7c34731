package com.cysavik.model.blacklist;

import com.cysavik.database2.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Two callbacks: one for a List result and one for an ArrayList result.
 */
public interface UserListCallback {
    void onUserArrayListLoaded(final ArrayList<User> users);
    void onUsersLoaded(final List<User> users);
}

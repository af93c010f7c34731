package com.cysavik.model.blacklist;

import com.cysavik.database2.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Two overloads: an ArrayList argument binds to the ArrayList version at compile time.
 */
public interface UserListCallback {
    void onUsersLoaded(final ArrayList<User> users);
    void onUsersLoaded(final List<User> users);
}

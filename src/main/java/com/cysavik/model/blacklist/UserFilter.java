/*
 * Builds a list of followed users, sorted using their local names, that leaves out anyone already
 * in currentUsers and any tutor. loadFilteredUsers reads the followed users and the local-name
 * table, sorts, filters, then appends the survivors to filteredUsers and returns that list.
 */
package com.cysavik.model.blacklist;

import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.User;
import com.cysavik.database2.UserLocalName;
import com.cysavik.util.contacts.UserNameComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class UserFilter {
    private final String tag = UserFilter.class.getSimpleName();
    private final ArrayList<User> filteredUsers = new ArrayList<>();
    public ArrayList<User> currentUsers = null;
    public Callback filter;

    public UserFilter() {
        this.currentUsers = new ArrayList<>();
    }

    /**
     * Each call appends to the same filteredUsers list rather than replacing it. Any exception is
     * reported as non-fatal, and whatever has been appended so far is returned.
     */
    public final ArrayList<User> loadFilteredUsers() {
        try {
            final List<User> myAllFriends = FollowedUserRepository.queryLocalFollowedUsers(false);
            final ArrayList<UserLocalName> localNames = new ArrayList<>(CacheDatabase2.getCallbacks().getUserLocalNameDao().loadAll());
            // Maps user id to local name; when two rows share a user id, the later row wins.
            HashMap<Long, String> map = new HashMap<>();
            for (UserLocalName n : localNames) {
                map.put(n.getUser_id(), n.getLocal_name());
            }
            // The comparator uses this map to order users, and the sort rearranges the list the
            // repository returned.
            Collections.sort(myAllFriends, new UserNameComparator(map));
            filterUsers(myAllFriends);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        return filteredUsers;
    }

    private void filterUsers(final List<User> availableItems) {
        final ArrayList<User> filtered = new ArrayList<>();
        new StringBuilder("filterUsers size = ").append(availableItems.size()).append(" mCurrentUsers size = ").append(currentUsers.size());
        if (currentUsers.size() > 0) new StringBuilder("exist user id = ").append(currentUsers.get(0).getId());
        for (final User user : availableItems) {
            new StringBuilder("user filter id = ").append(user.getId());
            // Membership uses User.equals, so the exclusion depends on how User defines equality.
            if (!currentUsers.contains(user)) {
                new StringBuilder("user not contains id = ").append(user.getId());
                if (!user.isTutor()) filtered.add(user);
            } else {
                new StringBuilder("user contains id = ").append(user.getId());
            }
        }
        // Survivors keep the sorted order.
        filteredUsers.addAll(filtered);
    }

    public interface Callback {
    }
}

/*
 * Merges chats and users into one Chatter list. Every chat that is kept comes first, in the
 * collection's iteration order, followed by each user in the map who was not matched as the other
 * party of a kept chat. Fake chats are always dropped, and group chats are dropped only when
 * ignoreGroups is true. Timing lines are logged at the start and at the end.
 */
package com.cysavik.data_layer.repositories;

import android.support.annotation.NonNull;

import com.cysavik.app.CysavikApp;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;
import com.cysavik.domain_layer.chatter.Chatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatListMerger {
    private static final String TAG = "d";

    public static List<Chatter> mergeChatList(@NonNull Collection<Chat> collectionResult, @NonNull Map<Long, User> userMap) {
        return mergeChatList(collectionResult, userMap, false);
    }

    public static List<Chatter> mergeChatList(@NonNull Collection<Chat> collectionResult, @NonNull Map<Long, User> userMap, boolean ignoreGroups) {
        CysavikApp.getInstance().logTiming("mergeChatListWithUserList start collectionResult.size() = " + collectionResult.size() + " userMap.size() = " + userMap.size() + " ignoreGroups " + ignoreGroups);
        Set<User> chatedUsers = new HashSet<>(userMap.size());
        List<Chatter> newChatterList = new ArrayList<>(collectionResult.size());

        for (Chat chat : collectionResult) {
            // Because && binds tighter than ||, a fake chat is skipped even when ignoreGroups is
            // false; for example, a fake group chat with ignoreGroups false is still skipped.
            if (ignoreGroups && chat.isGroup() || chat.isFakeChat()) {
                continue;
            }

            newChatterList.add(chat);

            User user = chat.getOtherUserThrowNonFatalCrash();
            // A user counts as chatted only if its id is a key in userMap, but the later skip test
            // compares User objects with equals, not ids. For example, given chat A with user 1, a
            // fake chat B, and the map {1, 2}, the result is [A, user 2].
            if (user != null && userMap.containsKey(user.getId())) {
                chatedUsers.add(user);
            }
        }

        // users without a chat are appended after the chats
        for (User user : userMap.values()) {
            if (chatedUsers.contains(user)) {
                continue;
            }

            newChatterList.add(user);
            new StringBuilder("chats_new newChatterList user = ").append(user.getName());
        }
        CysavikApp.getInstance().logTiming("mergeChatListWithUserList finish newChatterList.size() = " + newChatterList.size());
        return newChatterList;
    }
}

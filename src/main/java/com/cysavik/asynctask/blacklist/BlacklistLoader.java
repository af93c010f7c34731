package com.cysavik.asynctask.blacklist;

import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.User;
import com.cysavik.model.blacklist.BlacklistAddCallback;
import com.cysavik.model.blacklist.BlacklistRemoveCallback;
import com.cysavik.model.blacklist.UserListCallback;
import com.cysavik.ui.MessageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Blacklist requests: each runs on the common pool, updates the user's stored blacklisted flag on
 * success and calls back on the main thread. A failed request shows the connection error and
 * does not call back.
 */
public final class BlacklistLoader {

    private BlacklistLoader() {
    }

    public static void fetchBlacklist(final UserListCallback callback) {
        CysavikApp.getInstance().executeOnCommonPool(() -> {
            try {
                final ArrayList<User> users = ApiService.getInstance().getBlacklist();
                for (User user : users) {
                    user.setBlacklisted(true);
                }
                CysavikApp.getInstance().mainHandler.post(() -> callback.onUsersLoaded((List<User>) users));
            } catch (ApiException e) {
                CysavikApp.getInstance().mainHandler.post(MessageHelper::showNoConnectionError);
            }
        });
    }

    public static void addToBlacklist(final BlacklistAddCallback callback, final User user) {
        CysavikApp.getInstance().executeOnCommonPool(() -> {
            try {
                ApiService.getInstance().addToBlacklist(user.getId());
                storeBlacklisted(user, true);
                CysavikApp.getInstance().mainHandler.post(callback::onAddToBlacklistSuccess);
            } catch (ApiException e) {
                CysavikApp.getInstance().mainHandler.post(MessageHelper::showNoConnectionError);
            }
        });
    }

    public static void removeFromBlacklist(final BlacklistRemoveCallback callback, final User user) {
        CysavikApp.getInstance().executeOnCommonPool(() -> {
            try {
                ApiService.getInstance().removeFromBlacklist(user.getId());
                storeBlacklisted(user, false);
                CysavikApp.getInstance().mainHandler.post(callback::onRemoveFromBlacklistSuccess);
            } catch (ApiException e) {
                CysavikApp.getInstance().mainHandler.post(MessageHelper::showNoConnectionError);
            }
        });
    }

    private static void storeBlacklisted(User user, boolean blacklisted) {
        user.setBlacklisted(blacklisted);
        User stored = CacheDatabase2.getCallbacks().getUserDao().load(user.getId());
        if (stored != null) {
            stored.setBlacklisted(blacklisted);
            CacheDatabase2.getCallbacks().getUserDao().update(stored);
        }
    }
}

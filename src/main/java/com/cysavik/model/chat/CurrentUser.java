/*
 * Resolves the signed-in user's id and loads that user from the cache database. The variants
 * differ only in what happens when no user is found: return null, also report an error, or also
 * log the session out. The id comes from the in-memory attributes when set, otherwise from stored
 * preferences.
 */
package com.cysavik.model.chat;

import android.support.annotation.Nullable;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.database2.User;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.model.Attributes;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.CustomRuntimeException;

public class CurrentUser {
    public static final String TAG = "com.cysavik.model.chat.l";

    public static long getCurrentUserId() {
        long userId = Attributes.Holder.getInstance().userId;
        // Zero means the in-memory value is unset, so the persisted id is used instead.
        return userId != 0 ? userId : TinyDbWrap.TinyDbHolder.getInstance().getUserId();
    }

    @Nullable
    public static User loadUser(long id) {
        return CacheDatabase2.getCallbacks().getUserDao().load(id);
    }

    @Nullable
    public static User getCurrentUser() {
        return loadUser(getCurrentUserId());
    }

    @Nullable
    public static User getCurrentUserOrReport() {
        User myUser = loadUser(getCurrentUserId());
        if (myUser == null) {
            long userId = CurrentUser.getCurrentUserId();
            // Only whether a token exists is reported, never the token itself.
            CysavikApp.reportRuntimeError(new CustomRuntimeException("myUser == null getToken = " + (ApiService.getAuthHeader() != null ? "set" : "null") + " userId = " + userId));
        }
        return myUser;
    }

    /**
     * @return current user or null (and logout current session) if user id is not valid
     */
    @Nullable
    public static User getCurrentUserOrLogout() {
        // Builds on the reporting variant, so a missing user is both reported and then logged out.
        User user = getCurrentUserOrReport();
        if (user == null) {
            CysavikApp.logoutWrongData();
        }
        return user;
    }
}

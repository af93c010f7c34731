/*
 * Refreshes the user status shown by an activity by fetching fresh user data from the API and
 * passing it on. When the fetch yields nothing and the cached user was online, it asks the
 * activity, on its UI thread, to show that user with both flags false.
 */
package com.cysavik.util.chat;

import com.cysavik.api.ApiService;
import com.cysavik.database2.User;
import com.cysavik.ui.activity.BaseAppCompatActivity;

import java.lang.ref.WeakReference;

public final class UserStatusUpdater implements Runnable {
    /**
     * A weak reference, so a pending update does not keep a closed activity alive; the result is
     * dropped once the activity has been collected.
     */
    public WeakReference<BaseAppCompatActivity> activityRef;
    User user;

    public UserStatusUpdater(BaseAppCompatActivity activity, User user) {
        this.activityRef = new WeakReference<>(activity);
        this.user = user;
    }

    @Override
    public final void run() {
        User info = null;
        try {
            // Any exception leaves info null, which selects the fallback below.
            info = ApiService.getInstance().getUser(this.user.getId());
        } catch (Exception exception) {
        }
        final BaseAppCompatActivity activity = this.activityRef.get();
        if (activity != null) {
            new StringBuilder(" getUserInfo complete ").append(info != null);
            if (info != null) {
                activity.updateUserStatus(info);
            } else if (this.user.getOnline()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        activity.updateUserStatus(user, false, false);
                    }
                });
            }
        }
    }
}

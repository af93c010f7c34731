/*
 * Opens a profile for a deep link handled in MainActivity.processIntent, posted to run 200 ms
 * later. run looks the user up in the local cache by id and opens the profile on a hit. On a miss
 * it starts a UserDownloadTask that reports to the activity's onUserDownloaded.
 */
package com.cysavik.ui.activity;

import com.cysavik.asynctask.user.UserDownloadTask;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.User;

import java.lang.ref.WeakReference;

final class UserProfileLoader implements Runnable {
    final MainActivity activity;
    final long userId;

    UserProfileLoader(MainActivity activity, long userId) {
        this.activity = activity;
        this.userId = userId;
    }

    @Override
    public final void run() {
        User user = CacheDatabase2.getCallbacks().getUserDao().load(userId);
        if (user == null) {
            UserDownloadTask task = new UserDownloadTask();
            // The task holds the activity only weakly as its listener and gets the activity's
            // progress view.
            task.listener = new WeakReference<>(activity);
            task.progressView = activity.progressView;
            task.executeOnAppExecutor(new Long[]{userId});
        } else {
            activity.openUserProfile(user, true, "", false, false);
        }
    }
}

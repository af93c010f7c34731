/*
 * Loads one user by id from ApiService in the background and hands it to a weakly held listener,
 * or null on any failure. An optional progress view is shown while the load runs.
 */
package com.cysavik.asynctask.user;

import android.view.View;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.database2.User;
import com.cysavik.util.CysavikAsyncTask;

import java.lang.ref.WeakReference;

public final class UserDownloadTask extends CysavikAsyncTask<Long, Void, User> {

    private ApiService api = ApiService.getInstance();

    /**
     * Set before execute. It is made VISIBLE in onPreExecute and GONE in onPostExecute, whether or
     * not the load worked.
     */
    public View progressView;

    /**
     * Weak, so a pending task does not keep the listener alive; if the listener has been
     * collected, the result is dropped.
     */
    public WeakReference<UserDownloadListener> listener;

    @Override
    protected final User doInBackground(Long... params) {
        return fetchUser(params);
    }

    @Override
    protected final void onPostExecute(User user) {
        super.onPostExecute(user);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        UserDownloadListener target = listener != null ? listener.get() : null;
        if (target != null) {
            target.onUserDownloaded(user);
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only userId[0] is used. Any exception is reported as non-fatal and turns into a null result.
     */
    private User fetchUser(Long... userId) {
        User user = null;
        try {
            new StringBuilder("user id = ").append(userId[0]);
            user = api.getUser(userId[0]);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        return user;
    }

    public interface UserDownloadListener {
        void onUserDownloaded(User user);
    }
}

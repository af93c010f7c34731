/*
 * Loads the user's settings from the server in the background and stores them. On success it
 * records the time and lets MainActivity show its popups. fetchUserInfo reports OK even when no
 * settings come back; only an ApiException changes the outcome.
 */
package com.cysavik.asynctask;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.asynctask.contacts.ContactSyncer;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.MainActivity;
import com.cysavik.util.AppSettings;
import com.cysavik.util.CysavikAsyncTask;

import java.lang.ref.WeakReference;

public class UserInfoTask extends CysavikAsyncTask {

    private WeakReference<MainActivity> activityRef;
    /**
     * Taken in the constructor, so the singleton is looked up on the thread that creates the task.
     */
    private ApiService api;

    public UserInfoTask(MainActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        api = ApiService.getInstance();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchUserInfo();
    }

    @Override
    protected void onPostExecute(Object res) {
        ApiResult.BooleanResult result = (ApiResult.BooleanResult) res;
        switch (result.resultType) {
            case OK:
                TinyDbWrap.TinyDbHolder.getInstance().putLong("uuyrthd43jfkkkkfdhdg", System.currentTimeMillis());
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.showPopups();
                }
                break;
            case AUTH_ERROR:
                // On an auth error the activity reference is dropped and no popups are shown.
                activityRef.clear();
                break;
            default:
                break;
        }
    }

    private ApiResult.BooleanResult fetchUserInfo() {
        UserInfoTask.class.getSimpleName();
        ApiResult.BooleanResult result = new ApiResult.BooleanResult();
        try {
            AppSettings settings = api.getSettings();
            if (settings != null) {
                // Only positive values are stored, so zero or negative settings keep whatever was
                // saved before.
                if (settings.primaryValue > 0) {
                    TinyDbWrap.TinyDbHolder.getInstance().putInt("ggfdzjkssknvdks", settings.primaryValue);
                }
                if (settings.secondaryValue > 0) {
                    TinyDbWrap.TinyDbHolder.getInstance().putInt("kzlvkpprivzlwdd", settings.secondaryValue);
                }
                // Phonebook state is reported only when the settings carry the same user id that
                // CurrentUser returns.
                if (settings.userId == CurrentUser.getCurrentUserId()) {
                    ContactSyncer.reportPhonebookState();
                }
            }
            result.resultType = ApiResultType.OK;
        } catch (ApiException apiException) {
            result.setException(apiException);
        }
        return result;
    }

}

package com.cysavik.asynctask.signin;

import android.content.Intent;
import android.view.View;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.ApiService;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.signin.EmailAuthActivity;
import com.cysavik.ui.activity.signin.RestorePassActivity;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CysavikAsyncTask;

import java.lang.ref.WeakReference;

/**
 * Sets a new password with the code of a restore link: params are the code, the password and its
 * repetition. On success the e-mail sign-in opens.
 */
public final class PasswordRestoreTask extends CysavikAsyncTask<String, Void, ApiResult.BooleanResult> {
    private final WeakReference<RestorePassActivity> activityRef;

    public PasswordRestoreTask(RestorePassActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void restorePassword(String... params) {
        executeOnAppExecutor(params);
    }

    @Override
    protected void onPreExecute() {
        RestorePassActivity activity = activityRef.get();
        if (!AppUtils.isActivityGone(activity) && activity.progressView != null) {
            activity.progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected ApiResult.BooleanResult doInBackground(String... params) {
        ApiResult.BooleanResult result = new ApiResult.BooleanResult();
        try {
            ApiService.getInstance().restorePassword(params[0], params[1]);
            result.setData(true);
        } catch (Exception e) {
            RegistrationTasks.setFailure(result, e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ApiResult.BooleanResult result) {
        RestorePassActivity activity = activityRef.get();
        if (AppUtils.isActivityGone(activity)) {
            return;
        }
        activity.progressView.setVisibility(View.GONE);
        if (result.isOk()) {
            activity.startActivity(new Intent(activity, EmailAuthActivity.class));
            activity.finish();
        } else if (result.resultType == ApiResultType.NETWORK_ERROR) {
            MessageHelper.showNetworkError();
        } else {
            MessageHelper.showSomethingWrong();
        }
    }
}

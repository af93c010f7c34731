package com.cysavik.asynctask.signin;

import android.view.View;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.ApiService;
import com.cysavik.api.response.auth.AuthSession;
import com.cysavik.app.CysavikApp;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.signin.SmsConfirmActivity;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CysavikAsyncTask;

import java.lang.ref.WeakReference;

/**
 * Sign-in with the SMS code (auth step two): params are the code, then the phone. A valid session
 * is stored and the profile set-up opens; a wrong code shows the wrong-code dialog.
 */
public final class VerifyAuthCodeTask extends CysavikAsyncTask<String, Void, ApiResult<AuthSession>> {
    private final WeakReference<SmsConfirmActivity> activityRef;

    public VerifyAuthCodeTask(SmsConfirmActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void verifyAuthCode(String... params) {
        executeOnAppExecutor(params);
    }

    @Override
    protected void onPreExecute() {
        SmsConfirmActivity activity = activityRef.get();
        if (!AppUtils.isActivityGone(activity) && activity.progressView != null) {
            activity.progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected ApiResult<AuthSession> doInBackground(String... params) {
        ApiResult<AuthSession> result = new ApiResult<>();
        try {
            result.setData(ApiService.getInstance().confirmAuthCode(params[1], params[0]));
        } catch (Exception e) {
            RegistrationTasks.setFailure(result, e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ApiResult<AuthSession> result) {
        SmsConfirmActivity activity = activityRef.get();
        if (AppUtils.isActivityGone(activity)) {
            return;
        }
        activity.progressView.setVisibility(View.GONE);
        if (result.isOk() && result.data != null && result.data.isValid()) {
            RegistrationTasks.startSession(activity, result.data);
        } else if (result.resultType == ApiResultType.WRONG_CODE) {
            activity.dialog.show();
        } else if (result.resultType == ApiResultType.NETWORK_ERROR) {
            MessageHelper.showNetworkError();
        } else {
            MessageHelper.showSomethingWrong();
            CysavikApp.reportNonFatal(result.getThrowable());
        }
    }
}

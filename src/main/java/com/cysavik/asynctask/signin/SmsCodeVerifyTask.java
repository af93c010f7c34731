package com.cysavik.asynctask.signin;

import android.view.View;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.signin.SmsConfirmActivity;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CysavikAsyncTask;

import java.lang.ref.WeakReference;

/**
 * Confirms the phone added to a signed-in account with the SMS code, then opens the profile
 * set-up. A wrong code shows the screen's wrong-code dialog.
 */
public final class SmsCodeVerifyTask extends CysavikAsyncTask<String, Void, ApiResult.BooleanResult> {
    private final WeakReference<SmsConfirmActivity> activityRef;

    public SmsCodeVerifyTask(SmsConfirmActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void verifySmsCode(String... params) {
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
    protected ApiResult.BooleanResult doInBackground(String... params) {
        ApiResult.BooleanResult result = new ApiResult.BooleanResult();
        try {
            ApiService.getInstance().confirmPhone(params[0]);
            result.setData(true);
        } catch (Exception e) {
            RegistrationTasks.setFailure(result, e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ApiResult.BooleanResult result) {
        SmsConfirmActivity activity = activityRef.get();
        if (AppUtils.isActivityGone(activity)) {
            return;
        }
        activity.progressView.setVisibility(View.GONE);
        if (result.isOk()) {
            SmsConfirmActivity.markAndOpenPrepare(activity);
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

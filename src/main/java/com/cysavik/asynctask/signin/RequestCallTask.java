package com.cysavik.asynctask.signin;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.ApiService;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.signin.SmsConfirmActivity;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CysavikAsyncTask;

import java.lang.ref.WeakReference;

/** Asks the server to give the code by a phone call to the given phone. */
public final class RequestCallTask extends CysavikAsyncTask<String, Void, ApiResult.BooleanResult> {
    private final WeakReference<SmsConfirmActivity> activityRef;

    public RequestCallTask(SmsConfirmActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void requestCall(String... params) {
        executeOnAppExecutor(params);
    }

    @Override
    protected ApiResult.BooleanResult doInBackground(String... params) {
        ApiResult.BooleanResult result = new ApiResult.BooleanResult();
        try {
            ApiService.getInstance().requestPhoneCall(params[0]);
            result.setData(true);
        } catch (Exception e) {
            RegistrationTasks.setFailure(result, e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ApiResult.BooleanResult result) {
        if (AppUtils.isActivityGone(activityRef.get()) || result.isOk()) {
            return;
        }
        if (result.resultType == ApiResultType.NETWORK_ERROR) {
            MessageHelper.showNetworkError();
        } else {
            MessageHelper.showSomethingWrong();
        }
    }
}
